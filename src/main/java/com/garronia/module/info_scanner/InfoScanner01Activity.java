/*
 * Starts a barcode scan through the ZXing IntentIntegrator and looks up the scanned code as a
 * product. scanAction launches the scanner, and its result comes back in onActivityResult, which
 * passes non-empty content to getProductInfo. That lookup goes through Product.scan. Its listener
 * either opens Detail01Activity with the product or sends the error to the shop-closed or
 * server-failure state.
 */
package com.garronia.module.info_scanner;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.garronia.app.R;
import com.garronia.model.Product;
import com.garronia.model.ServerResponse;
import com.garronia.module.product_feed.Detail01Activity;
import com.garronia.single_theme.AbstractActivity;

public class InfoScanner01Activity extends AbstractActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info_scanner01);

        /** Layout Instance */
        Bundle bd = getIntent().getExtras();
        layout_code = bd.getString("layout_code");
        layout_name = bd.getString("layout_name");

        // When the base class demands the splash screen, the method stops before setting the title
        // and wiring the views.
        if(forceStartSplashscreen)
            return;

        setTitleApplication(layout_name);
        _outletObject();
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // parseActivityResult returns null for results that do not belong to the scan request.
        // Those results skip the lookup but still reach super below.
        IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (scanningResult != null) {
            String scanContent = scanningResult.getContents();
            // Null content and an empty string both show the not-found alert instead of querying
            // the server.
            if(scanContent != null && !scanContent.equals("")){
                getProductInfo(scanContent);
            }else{
                simpleAlert(getString(R.string.not_found),getString(R.string.not_found_info_match_qrcode));
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    protected void _outletObject() {
        super._outletObject();
        Typeface tfBold;
        TextView mLblScanLabel;
        Button mBtnScanner;

        mLblScanLabel = (TextView)findViewById(R.id.lblScanLabel);
        mBtnScanner = (Button)findViewById(R.id.btnScanner);
        mNetworkFailedLayout = (LinearLayout)findViewById(R.id.networkFailedLayout);

        // The bold asset font is loaded each time the views are wired, and the same instance is
        // applied to both the label and the button.
        tfBold = Typeface.createFromAsset(getAssets(), "ThaiSansNeue-Black.ttf");
        // The prompt text comes from the shop settings held by the application, not from a string
        // resource.
        mLblScanLabel.setText(myApplication.shop.info_scanner_label);

        mLblScanLabel.setTypeface(tfBold);
        mBtnScanner.setTypeface(tfBold);

    }

    public void scanAction(View v){
        IntentIntegrator scanIntegrator = new IntentIntegrator(this);
        scanIntegrator.initiateScan();
    }

    private void getProductInfo(String qrcode){
        Product.scan(this, qrcode, new Product.OnResponseGetInfoListener() {
            @Override
            public void onGetListener(Product mProduct, ServerResponse error) {
                if(error == null) {
                    Intent intent = new Intent(InfoScanner01Activity.this, Detail01Activity.class);
                    intent.putExtra("product", mProduct);
                    startActivity(intent);
                }else{
                    // An error code equal to SHOP_CLOSE_CODE leads to the shop-closed screen. Any
                    // other code leads to the generic server-failure state, and both show the
                    // error detail.
                    if(error.code.equals(myApplication.SHOP_CLOSE_CODE)) {
                        errorShopClose(error.detail);
                    }else{
                        serverFailedState(error.detail);
                    }
                }
            }
        });
    }
}
