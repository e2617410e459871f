package mm.carcheck.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.net.URLEncoder;

/**
 * Main screen that looks up a vehicle by a typed plate number or a scanned code and opens
 * ResultActivity with the server's reply. It also polls the server for a newer version.
 */
public class MainActivity extends AppCompatActivity {

    ImageButton search_btn;
    Button btn_scan;
    TextView err,intro,app_v;
    EditText plate_no;
    public static String user_number;
    /**
     * Compared against the number returned by version.php. The comparison is numeric, not by
     * version string, so "9.10" parses as 9.1 and counts as older than 9.4.
     */
    double current_version = 9.4;
    String version_name = "";
    String search_placeholder = "";
    String search_button = "";
    String p_tag_text = "";
    ProgressDialog progressDialog;
    ProgressBar progress_bar;
    // One request queue for every request of this screen, stopped when it is destroyed.
    RequestQueue queue;
    // Runs the version polls and the 20 s runnable; both are removed when the screen is destroyed.
    Handler h;

    final Activity activity = this;
    // The web service's address; the system property carcheck.server points it elsewhere.
    String server = System.getProperty("carcheck.server", "https://plates.example");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        // Fills the version label once at start-up. On error the label keeps its layout text.
        queue = Volley.newRequestQueue(this.getApplicationContext());
        String version_name_url = server+"/app_service/v.php";

        StringRequest version_name_sr = new StringRequest(Request.Method.GET, version_name_url, new Response.Listener<String>() {
            @Override
            public void onResponse(final String response) {
                app_v = findViewById(R.id.app_v);
                app_v.setText(response);


            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });

        queue.add(version_name_sr);

        // Poll the server for a newer version every 7 seconds
        h = new Handler();
        // The first poll runs 7 s after onCreate. Each run schedules the next one, so polling
        // repeats every 7000 ms until the activity is destroyed.
        h.postDelayed(new Runnable(){
            private long time = 0;

            @Override
            public void run() {



                // Counts elapsed polling time in ms, for example 7000 after the first run and
                // 21000 after the third.
                time += 7000;
                String version_url = server+"/app_service/version.php";

                StringRequest version_sr = new StringRequest(Request.Method.GET, version_url, new Response.Listener<String>() {
                    @Override
                    public void onResponse(final String response) {
                        // The body must be a plain decimal number such as "9.5" for parseDouble to
                        // accept it. Any other body, such as an error page, is ignored.
                        double new_version;
                        try {
                            new_version = Double.parseDouble(response);
                        }catch(NumberFormatException e){
                            return;
                        }

                        // Only a strictly greater number triggers the update flow. An equal value,
                        // such as 9.4 against 9.4, does nothing.
                        if(new_version > current_version){
                            Toast.makeText(MainActivity.this, "New Version Available: v"+new_version+"!", Toast.LENGTH_LONG).show();

                            // Raised before the dialog is shown so the next 7 s poll sees no newer
                            // version and does not open a second dialog.
                            current_version = new_version;
                            final AlertDialog alertDialog1 = new AlertDialog.Builder(MainActivity.this).create();
                            alertDialog1.setTitle("Installing New Version: v"+current_version);  // setting dialog title
                            alertDialog1.setMessage("Please wait..");  // setting dialog message
                            // The user cannot dismiss this dialog. Only the 20 s runnable below
                            // hides it.
                            alertDialog1.setCancelable(false);


                            alertDialog1.show();
                            // Each of the four requests below only stores its reply in a field.
                            // Nothing reaches the views until the 20 s runnable runs. A request
                            // that fails or has not returned by then leaves its field at the
                            // previous value, which starts as "".
                            String url = server+"/app_service/intro.php";

                            StringRequest sr = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
                                @Override
                                public void onResponse(final String response) {

                                    p_tag_text = response;


                                }
                            }, new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                }
                            });

                            queue.add(sr);


                            url = server+"/app_service/placeholder.php";

                            StringRequest place_holder_sr = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
                                @Override
                                public void onResponse(final String response) {

                                    search_placeholder = response;


                                }
                            }, new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                }
                            });

                            queue.add(place_holder_sr);


                            url = server+"/app_service/button_text.php";

                            StringRequest button_text_sr = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
                                @Override
                                public void onResponse(final String response) {

                                    search_button = response;


                                }
                            }, new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                }
                            });

                            queue.add(button_text_sr);


                            url = server+"/app_service/v.php";

                            StringRequest v_name_sr = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
                                @Override
                                public void onResponse(final String response) {

                                    version_name = response;


                                }
                            }, new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                }
                            });

                            queue.add(v_name_sr);


                            // The 20000 ms delay gives the four text requests time to finish
                            // before their values are copied into the views.
                            h.postDelayed(new Runnable() {
                                public void run() {
                                    alertDialog1.hide();
                                    final AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();
                                    alertDialog.setTitle("Car Check v"+current_version);

                                    alertDialog.setMessage("You have the latest application installed!");

                                    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            });

                                    // Views are looked up again here rather than reusing the
                                    // fields, so this runnable does not depend on which code path
                                    // set them.
                                    intro = findViewById(R.id.intro);
                                    intro.setText(p_tag_text);

                                    plate_no = findViewById(R.id.plate_no);
                                    plate_no.setHint(search_placeholder);

                                    btn_scan = findViewById(R.id.btn_scan);
                                    btn_scan.setText(search_button);

                                    app_v = findViewById(R.id.app_v);
                                    app_v.setText(version_name);

                                    alertDialog.show();
                                }
                            }, 20000);




                        }






                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                });


                queue.add(version_sr);

                // "this" is the polling runnable itself, so it is re-posted on the same handler.
                h.postDelayed(this, 7000);
            }
        }, 7000);


        search_btn = findViewById(R.id.search_btn);
        btn_scan = findViewById(R.id.btn_scan);
        plate_no = findViewById(R.id.plate_no);


        // Starts the ZXing scanner. The scanned text comes back through onActivityResult, not
        // here.
        btn_scan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final IntentIntegrator integrator = new IntentIntegrator(activity);
                integrator.setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES);
                integrator.setPrompt("Scan");
                integrator.setCameraId(0);
                integrator.setBeepEnabled(false);
                integrator.setBarcodeImageEnabled(false);
                integrator.initiateScan();
            }
        });


        search_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // getCurrentFocus() can return null when nothing has focus. The catch lets the
                // search continue with the keyboard left as it is.
                try {
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }catch(Exception e){

                }
                final String input_reg_no = plate_no.getText().toString();
                err = findViewById(R.id.err);

                // getLine1Number can throw without phone-state permission. On failure user_number
                // keeps its earlier value, or null.
                try{
                    TelephonyManager tMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                    user_number = tMgr.getLine1Number();
                }catch(Exception e){

                }
                try {
                    // Empty input shows a message and sends no request.
                    if(input_reg_no.length()==0) {
                        Context context = getApplicationContext();
                        CharSequence text = "Please Enter Plate Number!";
                        int duration = Toast.LENGTH_SHORT;

                        Toast toast = Toast.makeText(context, text, duration);
                        toast.show();
                        err.setText("Please Enter Plate Number!");

                    }else{
                        err.setText("");
                        progressDialog = new ProgressDialog(view.getContext());
                        progressDialog.setCancelable(false);
                        progressDialog.setMessage("Searching Plate Number..");
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        progressDialog.setProgress(0);
                        progressDialog.setMax(100);
                        progressDialog.show();
                        // The plate is URL-encoded as UTF-8, so for example "AB 123" is sent as
                        // "AB+123".
                        String url = server+"/app_check_reg.php?reg_no="+URLEncoder.encode(input_reg_no, "UTF-8");

                        StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
                            @Override
                            public void onResponse(final String response) {

                                // Only the exact body "false" means no match. Any other body,
                                // including an empty one, is passed on as url_code.
                                if(!response.equals("false")) {

                                    progressDialog.dismiss();
                                    Intent in = new Intent(MainActivity.this, ResultActivity.class);
                                    // Pass data object in the bundle and populate details activity.
                                    in.putExtra("url_code", response);
                                    startActivity(in);
                                    err.setText("");
                                }else{
                                    String result_message = "No record found for Plate No "+input_reg_no;
                                    err.setText(result_message);
                                    progressDialog.dismiss();
                                }


                            }
                        }, new Response.ErrorListener() {
                            // Network and HTTP errors are shown to the user the same way as a
                            // plate with no record.
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                progressDialog.dismiss();
                                err.setText("No record found for "+input_reg_no);
                                Toast.makeText(getApplicationContext(), "No record found for "+input_reg_no, Toast.LENGTH_SHORT).show();

                            }
                        });
                        queue.add(stringRequest);
                    }
                }catch(Exception e){

                }

            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Returns null for request codes that did not come from IntentIntegrator. Those results go
        // to super instead.
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (scanResult != null) {
            // handle scan result
            if(scanResult.getContents()!=null) {

                final String scan_result = scanResult.getContents();
                err = findViewById(R.id.err);
                // Scans use the inline progress bar instead of the modal dialog used by the typed
                // search.
                progress_bar = findViewById(R.id.progress_bar);
                // Same phone-number read as in the search button handler. A failure leaves
                // user_number unchanged.
                try{
                    TelephonyManager tMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                    user_number = tMgr.getLine1Number();
                }catch(Exception e){

                }

                try {
                    if(scan_result.length()==0) {
                        Context context = getApplicationContext();
                        CharSequence text = "No Data Found!";
                        int duration = Toast.LENGTH_SHORT;

                        Toast toast = Toast.makeText(context, text, duration);
                        toast.show();
                        err.setText("Please Enter Plate Number!");
                        progress_bar.setVisibility(View.GONE);
                    }else{
                        err.setText("Processing: "+scan_result);
                        progress_bar.setVisibility(View.VISIBLE);


                        // Scanned codes go to the same endpoint but under the scn_no parameter
                        // instead of reg_no.
                        String url = server+"/app_check_reg.php?scn_no="+URLEncoder.encode(scan_result, "UTF-8");

                        StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
                            @Override
                            public void onResponse(final String response) {
                                // As with typed search, only the exact body "false" counts as no
                                // record.
                                if(!response.equals("false")) {
                                    Context context = getApplicationContext();
                                    CharSequence text = "Vehicle Found!";
                                    int duration = Toast.LENGTH_SHORT;

                                    Toast toast = Toast.makeText(context, text, duration);
                                    toast.show();

                                    progress_bar.setVisibility(View.GONE);
                                    Intent in = new Intent(MainActivity.this, ResultActivity.class);
                                    // Pass data object in the bundle and populate details activity.
                                    in.putExtra("url_code", response);
                                    startActivity(in);
                                    err.setText("");
                                }else{
                                    String result_message = "No record found for "+scan_result;
                                    err.setText(result_message);
                                    progress_bar.setVisibility(View.GONE);
                                }


                            }
                        }, new Response.ErrorListener() {
                            // Any network or HTTP error is reported as no record for the scanned
                            // code.
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                err.setText("No record found for "+scan_result);
                                Toast.makeText(getApplicationContext(), "No record found for "+scan_result, Toast.LENGTH_SHORT).show();
                                progress_bar.setVisibility(View.GONE);
                            }
                        });
                        queue.add(stringRequest);
                    }
                }catch(Exception e){

                }
            }
        }else{
            // Results that do not belong to the scanner are handed to the default handling.
            super.onActivityResult(requestCode, resultCode, intent);
        }

    }

    @Override
    protected void onDestroy() {
        h.removeCallbacksAndMessages(null);
        queue.stop();
        super.onDestroy();
    }

}
