// Stand-in for the Play Billing library (not served): a product's store details.
package com.android.billingclient.api

data class d(val productId: String)
