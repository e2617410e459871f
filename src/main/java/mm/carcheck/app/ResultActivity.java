package mm.carcheck.app;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;

/**
 * Vehicle details screen: loads the record page whose address MainActivity passes as url_code.
 */
public class ResultActivity extends AppCompatActivity {

    WebView web;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        web = new WebView(this);
        setContentView(web);
        web.loadUrl(getIntent().getStringExtra("url_code"));
    }
}
