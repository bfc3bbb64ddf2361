/*
 * Shows payment instructions as server-supplied HTML in a zoomable WebView and offers a button
 * that opens the bank account list. onCreate binds the WebView before requesting the page, because
 * the response callback loads into mWebView. refresh repeats the request, and errors go to the
 * inherited shop-closed or server-failed handlers.
 */
package com.garronia.module.order;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.garronia.app.R;
import com.garronia.model.Order;
import com.garronia.model.ServerResponse;
import com.garronia.single_theme.AbstractActivity;

public class HowToPaymentActivity extends AbstractActivity
{
    private WebView mWebView;


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_how_to_payment);
        if (!forceStartSplashscreen) {
            _outletObject();
            setTitleApplication("How to payment");
            getHowToPayment();
        }
    }

    @Override
    protected void _outletObject()
    {
        super._outletObject();

        mWebView = (WebView) findViewById(R.id.webView);
        WebSettings webSettings = mWebView.getSettings();
        // Both the built-in zoom controls and zoom support are turned on, so the user can zoom the
        // instruction page.
        webSettings.setBuiltInZoomControls(true);
        webSettings.setSupportZoom(true);

    }


    /*****************************************************************************************************
     *  Click action
     *****************************************************************************************************/
    public void bankAccountAction(View v)
    {
        // No "selectable" extra is passed, so BankListActivity opens in display-only mode and its
        // rows cannot be tapped.
        Intent i = new Intent(this,BankListActivity.class);
        startActivity(i);
    }

    public void refresh(View v)
    {
        getHowToPayment();
    }

    /*****************************************************************************************************
     *  Internet
     *****************************************************************************************************/
    private void getHowToPayment()
    {
        Order.howToPayment(this, new Order.OnHowToPaymentResponseListener() {
            @Override
            public void onEventListener(String response, ServerResponse error)
            {
                if (error == null) {
                    // The HTML string is rendered directly as UTF-8 text/html, with an empty base
                    // URL and an empty history URL.
                    mWebView.loadDataWithBaseURL("", response, "text/html", "UTF-8", "");
                }
                else {
                    if (error.code.equals(myApplication.SHOP_CLOSE_CODE)) {
                        errorShopClose(error.detail);
                    }
                    else
                        serverFailedState(error.detail);
                }
            }
        });
    }

}
