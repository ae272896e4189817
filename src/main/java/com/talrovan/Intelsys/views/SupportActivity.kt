package com.talrovan.Intelsys.views

import android.os.Bundle
import com.talrovan.Intelsys.BuildConfig
import com.talrovan.Intelsys.ClientConfig
import com.talrovan.Intelsys.R
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.addTo
import kotlinx.android.synthetic.main.activity_support.*

/**
 * Shows whom to contact for support: the company and phone from the client config.
 */
class SupportActivity : BaseActivity() {

    class SupportInfo(@JvmField val enabled: Boolean)

    companion object {
        /**
         * Support is offered for the flavor the app is built as.
         */
        @JvmStatic
        fun getFlavorSupportInfo(flavor: String) = SupportInfo(flavor == BuildConfig.FLAVOR)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_support)
        setTitle(R.string.title_activity_support)

        ClientConfig.getConfig()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ config ->
                support_company.text = config.company_name
                support_phone.text = config.phone
            }, {
                support_company.setText(R.string.common_error_unknown)
            })
            .addTo(disposables)
    }
}
