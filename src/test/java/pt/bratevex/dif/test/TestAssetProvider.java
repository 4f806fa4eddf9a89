/*
 * Builds a new HashMap on each call holding two assets under the keys classpathjs and webappjs, so
 * a caller that changes the returned map does not affect later calls.
 */
package pt.bratevex.dif.test;

import java.util.HashMap;
import java.util.Map;

import pt.bratevex.dif.presentation.assets.AssetManager;
import pt.bratevex.dif.presentation.assets.IAsset;
import pt.bratevex.dif.presentation.assets.IAssetProvider;

/**
 * The test application's assets: one on the classpath, one in the webapp.
 */
public class TestAssetProvider implements IAssetProvider {

	public Map<String, IAsset> getAssets() {
		Map<String, IAsset> assets = new HashMap<String, IAsset>();
		assets.put("classpathjs", AssetManager.newAsset("classpath:assets/test.js"));
		assets.put("webappjs", AssetManager.newAsset("context:/test/asset.js"));
		return assets;
	}
}
