/*
 * Builds the app's shared objects on demand and hands them to view models. Each lazy property is
 * created on first use. So the first view model that needs main info also builds the Retrofit api,
 * the session repository and the VPN interactor, and every later user shares those same instances.
 * ViewModelFactory reads these properties only when a view model is requested. The per-screen
 * interactors it builds are new for every view model it creates.
 */
package org.ralnodor

import android.app.Application
import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import org.ralnodor.ui.screens.AdsViewModel
import org.ralnodor.ui.screens.ChooseCountryViewModel
import org.ralnodor.ui.screens.ChoosePlanViewModel
import org.ralnodor.ui.screens.ConsumablesViewModel
import org.ralnodor.ui.screens.GeneralInfoViewModel
import org.ralnodor.ui.screens.SignInViewModel
import org.ralnodor.ui.screens.main.MainViewModel
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import unnamed.BillingDataSource
import unnamed.ChooseCountryInteractor
import unnamed.ChoosePlanInteractor
import unnamed.ConsumablesInteractor
import unnamed.GeneralInfoInteractor
import unnamed.HomeRepository
import unnamed.MainInfoInteractor
import unnamed.ServerApi
import unnamed.SignInInteractor
import unnamed.VpnInteractor

/** The app's one object graph. */
class App : Application() {
    /**
     * Retrofit needs an absolute base URL. The Gson converter turns the JSON bodies into the
     * records and data classes that ServerApi declares as answers.
     */
    val api: ServerApi by lazy {
        Retrofit.Builder().baseUrl(getString(R.string.server_url))
            .addConverterFactory(GsonConverterFactory.create()).build().create(ServerApi::class.java)
    }
    /**
     * The private "session" preferences file holds the user id and the saved promo code; tests
     * read the same file by name.
     */
    val homeRepository by lazy { HomeRepository(api, getSharedPreferences("session", Context.MODE_PRIVATE)) }
    val billingDataSource by lazy { BillingDataSource() }
    val vpnInteractor by lazy { VpnInteractor() }
    val mainInfoInteractor by lazy { MainInfoInteractor(api, homeRepository, vpnInteractor) }
    val signInInteractor by lazy { SignInInteractor(api, homeRepository) }
    /**
     * Built eagerly, but it only keeps the App reference, so creating it touches none of the lazy
     * properties.
     */
    val viewModelFactory = ViewModelFactory(this)
}

/** Creates every view model of the app with its real dependencies. */
class ViewModelFactory(private val app: App) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = with(app) {
        // Matching is by exact class, so a subclass of a listed view model falls to the else
        // branch and throws IllegalArgumentException.
        when (modelClass) {
            MainActivityViewModel::class.java -> MainActivityViewModel(mainInfoInteractor, homeRepository, billingDataSource)
            MainViewModel::class.java -> MainViewModel(mainInfoInteractor, vpnInteractor)
            ChooseCountryViewModel::class.java -> ChooseCountryViewModel(ChooseCountryInteractor(api))
            ChoosePlanViewModel::class.java -> ChoosePlanViewModel(ChoosePlanInteractor(api, billingDataSource))
            ConsumablesViewModel::class.java -> ConsumablesViewModel(ConsumablesInteractor(api, billingDataSource), mainInfoInteractor)
            GeneralInfoViewModel::class.java -> GeneralInfoViewModel(GeneralInfoInteractor(api))
            AdsViewModel::class.java -> AdsViewModel(homeRepository)
            SignInViewModel::class.java -> SignInViewModel(signInInteractor)
            else -> throw IllegalArgumentException("Unknown view model $modelClass")
        } as T
    }
}
