// Stand-in for the Play Store's answer to a product details query (the store can't be reached here): the billing
// library's own ProductDetails, parsed from the JSON the store sends for a product.
package com.android.billingclient.api

import org.json.JSONObject

/**
 * The JSON holds only productId and type, while the store's JSON for a product also carries its
 * title, description and offers.
 */
fun storeProductDetails(productId: String, productType: String) =
    ProductDetails(JSONObject().put("productId", productId).put("type", productType).toString())
