/*
 * Supplies a map from asset id to asset, which AssetManager merges when it is built.
 */
package pt.bratevex.dif.presentation.assets;

import java.util.Map;

public interface IAssetProvider {

	public Map<String, IAsset> getAssets();
	
}
