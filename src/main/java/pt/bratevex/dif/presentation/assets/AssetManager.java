/*
 * Merges the assets of every IAssetProvider implementation in the IoC registry into one map keyed
 * by id, and exposes it through a lazily built shared instance. Providers are read only when the
 * manager is constructed, so providers registered later are not seen. newAsset separately turns a
 * prefixed path into a webapp or classpath asset.
 */
package pt.bratevex.dif.presentation.assets;

import java.util.HashMap;
import java.util.Map;

import pt.bratevex.dif.ioc.DIFIoCRegistry;

public class AssetManager {
	
	private static AssetManager instance = null;
	
	private Map<String, IAsset> assets = null;
	
	public AssetManager() {
		Map<String, IAssetProvider>	providers	= DIFIoCRegistry.getRegistry().getImplementationsMap(IAssetProvider.class);
		
		assets = new HashMap<String, IAsset>();
		
		// Every provider's map is copied through addAsset, which overwrites on a duplicate id.
		// When two providers share an id, the provider visited later wins.
		for (IAssetProvider provider : providers.values()) {
			for (Map.Entry<String, IAsset> entry : provider.getAssets().entrySet()) {
				addAsset(entry.getKey(), entry.getValue());
			}
		}
	}
	
	/**
	 * Built lazily on first call.
	 */
	public static synchronized AssetManager getInstance() {
		if (instance == null) {
			instance = new AssetManager();
		}
		return instance;
	}
	
	/**
	 * For example, "context:/js/app.js" becomes a WebappAsset for "/js/app.js". "classpath:x.css"
	 * and plain "x.css" both become ClassPathAsset("x.css").
	 */
	public static IAsset newAsset(String assetPath) {
		if (assetPath.startsWith(IAsset.ASSET_CONTEXT)) {
			return new WebappAsset(assetPath.substring(IAsset.ASSET_CONTEXT.length()));
		} else if (assetPath.startsWith(IAsset.ASSET_CLASSPATH)) {
			return new ClassPathAsset(assetPath.substring(IAsset.ASSET_CLASSPATH.length()));
		} else {
			return new ClassPathAsset(assetPath);
		}
	}
	
	public void addAsset(String id, IAsset asset) {
		assets.put(id, asset);
	}
	
	/**
	 * Returns null for an id that no provider supplied and that addAsset never added.
	 */
	public IAsset getAsset(String id) {
		return assets.get(id);
	}
	
}
