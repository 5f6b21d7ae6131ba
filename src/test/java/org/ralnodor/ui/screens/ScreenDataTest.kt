/*
 * Checks that each screen's view model turns server answers into its state. The states cover
 * countries, plans with duration parts and store details, consumables, and general info with the
 * state its callers set. Each state flow keeps its initial value until collect starts a collector.
 * The last test stops the server and checks that failures are logged or give Failed. It also
 * checks that a CancellationException handed to the error handlers leaves the error state null.
 */
package org.ralnodor.ui.screens

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.storeProductDetails
import kotlinx.coroutines.CancellationException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.ralnodor.AppTestBase
import org.ralnodor.R
import org.robolectric.shadows.ShadowLog
import unnamed.ChoosePlanData
import unnamed.ConnectedServer
import unnamed.ConsumablesData
import unnamed.FreePlanItem
import unnamed.GeneralInfo
import unnamed.PlanModels
import unnamed.SubscriptionItem
import unnamed.ValuePair
import unnamed.ValueTriple
import java.io.IOException

class ScreenDataTest : AppTestBase() {
    @Test
    fun countriesStartEmptyThenComeFromTheServer() {
        start()
        val countries = viewModel<ChooseCountryViewModel>().countries
        // With no collector yet, the state is the empty initial list.
        assertEquals(emptyList<Any>(), countries.value)
        collect(countries)
        assertTrue(await { countries.value != emptyList<Any>() })
        assertEquals(listOf(ConnectedServer("de", "Germany"), ConnectedServer("nl", "Netherlands")), countries.value)
    }

    @Test
    fun plansWithDurationPartsStoreDetailsAndSectionDetails() {
        start()
        val viewModel = viewModel<ChoosePlanViewModel>()
        // Set before collection; the free and paid entries become the two sections' details text.
        viewModel.productDetails.value = mapOf("free" to "Try it", "paid" to "Cancel any time")
        collect(viewModel.choosePlanData)
        assertTrue(await { viewModel.choosePlanData.value != null })
        val data = viewModel.choosePlanData.value as ChoosePlanData
        assertEquals(3, data.value)
        // The trial's duration splits into 1 day and 3 hours, each paired with its plurals
        // resource.
        val trial = FreePlanItem("trial", "Trial", listOf(ValuePair(1, R.plurals.day), ValuePair(3, R.plurals.hour)), "1 GB")
        assertEquals(ValuePair(listOf(trial), "Try it"), data.availableFreePlansData)
        val subs = listOf(
            SubscriptionItem("month", "Monthly", true, storeProductDetails("month", BillingClient.ProductType.SUBS)),
            SubscriptionItem("year", "Yearly", false, storeProductDetails("year", BillingClient.ProductType.SUBS)),
        )
        // Store details come from the billing stub for each id, whether or not the product is
        // available.
        assertEquals(ValuePair(subs, "Cancel any time"), data.availableSubsData)
        assertNull(data.error)
    }

    @Test
    fun durationKeepsTheTwoLargestNonZeroUnits() {
        // 1 year, 3 days and 5 hours; a whole year or month leaves no weeks or days
        val plans = listOf((365 + 3) * 24 + 5, 365 * 24, 31 * 24).map { PlanModels.FreePlan("id", "Plan", it * 3600, null) }
        // 8837 hours is 368 days and 5 hours, kept as 1 year and 3 days with the hours dropped.
        // 8760 hours is exactly 1 year. 744 hours is 31 days, giving 1 month and 1 day, so a month
        // counts as 30 days and a year as 365.
        val data = ChoosePlanViewModel.PlanDataMapper(null).invoke(ValueTriple(0, plans, emptyList<Any>()), emptyMap<String, String>(), null)
        val parts = (data as ChoosePlanData).availableFreePlansData.first.map { it.parts }
        val expected = listOf(listOf(ValuePair(1, R.plurals.year), ValuePair(3, R.plurals.day)), listOf(ValuePair(1, R.plurals.year)),
            listOf(ValuePair(1, R.plurals.month), ValuePair(1, R.plurals.day)))
        assertEquals(expected, parts)
    }

    @Test
    fun consumablesWithStoreDetailsAndInapps() {
        start()
        val viewModel = viewModel<ConsumablesViewModel>()
        collect(viewModel.screenStateData)
        assertTrue(await { viewModel.screenStateData.value != null })
        // Set after the first value arrives, so the wait below shows a later inapps change
        // reaching the collected state.
        viewModel.inapps.value = "Extra traffic"
        assertTrue(await { (viewModel.screenStateData.value as ConsumablesData).inapps != null })
        val item = SubscriptionItem("traffic_10gb", "10 GB", true, storeProductDetails("traffic_10gb", BillingClient.ProductType.INAPP))
        assertEquals(ConsumablesData(listOf(item), "Extra traffic", null), viewModel.screenStateData.value)
    }

    @Test
    fun generalInfoPairedWithTheStateCallersSetAndClear() {
        start()
        val viewModel = viewModel<GeneralInfoViewModel>()
        collect(viewModel.generalInfo)
        val info = GeneralInfo("About", "Private browsing on every network")
        assertTrue(await { viewModel.generalInfo.value == ValuePair(info, null) })
        viewModel.infoState.value = GeneralInfoViewModel.GeneralInfoState.Loading.INSTANCE
        assertTrue(await { viewModel.generalInfo.value == ValuePair(info, GeneralInfoViewModel.GeneralInfoState.Loading.INSTANCE) })
        // clearState puts the state back to null while the info stays.
        viewModel.clearState()
        assertTrue(await { viewModel.generalInfo.value == ValuePair(info, null) })
    }

    @Test
    fun failingLoadsAreLoggedOrGiveFailedUnlessCancelled() {
        // With the server stopped before start, every request fails with an IOException.
        server.server.shutdown()
        start()
        val countries = viewModel<ChooseCountryViewModel>().countries
        val plans = viewModel<ChoosePlanViewModel>()
        val consumables = viewModel<ConsumablesViewModel>()
        listOf(countries, plans.choosePlanData, consumables.screenStateData).forEach { collect(it) }
        assertTrue(await { ShadowLog.getLogsForTag("ErrorLogger").any { it.throwable is IOException } })
        // Countries log the error and keep their empty initial list, while plans and consumables
        // set Failed.
        assertEquals(emptyList<Any>(), countries.value)
        assertTrue(await { plans.errorState.value == ChoosePlanData.ErrorState.Failed })
        assertTrue(await { consumables.errorState.value == ConsumablesData.ErrorState.Failed })

        // Created through the factory directly, outside the activity's provider, so these are
        // fresh instances with no error set yet.
        val cancelledPlans = app.viewModelFactory.create(ChoosePlanViewModel::class.java)
        // Called the way CatchingFlow calls its block, with collector, error and a null third
        // argument; no collector is needed here.
        cancelledPlans.PlanErrorHandler(null).invoke(null, CancellationException(), null)
        assertNull(cancelledPlans.errorState.value)
        val cancelledConsumables = app.viewModelFactory.create(ConsumablesViewModel::class.java)
        cancelledConsumables.InappsErrorHandler(null).invoke(null, CancellationException(), null)
        assertNull(cancelledConsumables.errorState.value)
    }
}
