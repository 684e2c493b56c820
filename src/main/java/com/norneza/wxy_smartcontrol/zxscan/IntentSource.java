package com.norneza.wxy_smartcontrol.zxscan;

/**
 * Where the user came from when Barcode Scanner was launched.
 */
public enum IntentSource {

	/**
	 * From a URL in Barcode Scanner itself.
	 * 内置应用进入
	 */
	NATIVE_APP_INTENT,

	/**
	 * From a product search result
	 * 商品搜索进入
	 */
	PRODUCT_SEARCH_LINK,

	/**
	 * From a zxing.appspot.com URL
	 * 藉由 zxing appspot 的连结进入
	 */
	ZXING_LINK,

	/**
	 * From some other source, or source unknown
	 * 无设置
	 */
	NONE
		
}
