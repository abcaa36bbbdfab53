/*
 * Runs a card-payment screen that is built entirely in code and returns its outcome to the calling
 * activity as an activity result. onCreate reads a ZenroRenConfigurationContext from the intent,
 * starts device profiling, builds a saved-card panel and a new-card form that both start hidden,
 * and then launches UserInfoExecutorTask, whose reply decides which panel is shown. Each pay
 * button checks its fields, builds a CardTransactionRequest (adding antifraud data when
 * checkProfile succeeds) and hands it to an AsyncTask that posts JSON with HTTP basic
 * authentication. The background tasks share the context, the progressDialog field and the form
 * widgets. The payment tasks end by setting RESULT_OK or RESULT_CANCELED with a
 * ZenroRenPaymentInfo and finishing the activity.
 */
package pe.com.zenroren.lib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Selection;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.util.Patterns;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.threatmetrix.TrustDefenderMobile.Config;
import com.threatmetrix.TrustDefenderMobile.EndNotifier;
import com.threatmetrix.TrustDefenderMobile.ProfilingOptions;
import com.threatmetrix.TrustDefenderMobile.ProfilingResult;
import com.threatmetrix.TrustDefenderMobile.THMStatusCode;
import com.threatmetrix.TrustDefenderMobile.TrustDefenderMobile;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Locale;
import java.util.UUID;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

import pe.com.zenroren.api.tokenization.model.CardSummaryToken;
import pe.com.zenroren.api.tokenization.model.CardTransactionRequest;
import pe.com.zenroren.api.tokenization.model.CardTransactionResponse;
import pe.com.zenroren.api.tokenization.model.UserToken;
import pe.com.zenroren.lib.ZenroRenConfigurationContext.ZenroRenCurrency;
import pe.com.zenroren.lib.ZenroRenConfigurationContext.ZenroRenLanguage;

/**
 * The activity must be started with a ZenroRenConfigurationContext stored under the extra key
 * "pe.com.zenroren.lib.ZenroRenConfigurationContext". onCreate calls getTransactionId and
 * getMerchantId on it without a null check, so a start without that extra fails in onCreate.
 */
public class ZenroRenPaymentActivity extends Activity {

    /**
     * initProfiling prefixes the profiling session id with the merchant id. It passes the test or
     * the production org id to the TrustDefenderMobile constructor, depending on
     * context.isTesting().
     */
    private static final String CYBERSOURCE_MERCHANTID = "YOUR_CYBERSOURCE_MERCHANT_ID";
    private static final String CYBERSOURCE_ORGID_TEST = "YOUR_CYBERSOURCE_ORG_ID_TEST";
    private static final String CYBERSOURCE_ORGID_PROD = "YOUR_CYBERSOURCE_ORG_ID_PROD";
    /**
     * These bill-to values are fixed and do not come from user input. Both pay buttons copy them
     * into the request's antifraud block, but only when checkProfile reports a successful profile.
     */
    private static final String CYBERSOURCE_BILLTO_CITY = "Mountain View";
    private static final String CYBERSOURCE_BILLTO_STREET1 = "1295 Charleston Road";
    private static final String CYBERSOURCE_BILLTO_COUNTRY = "US";
    private static final String CYBERSOURCE_BILLTO_STATE = "CA";
    private static final String CYBERSOURCE_BILLTO_POSTAL_CODE = "94043";
    /**
     * Passed unchanged to Config.setTimeout in initProfiling.
     */
    private static final int CYBERSOURCE_TIMEOUT = 10;

    private static final String TAG = "ZENROREN";
    private static final String ZENROREN_LIB_VERSION = "2.1.7";
    /**
     * Gray backdrop behind the two white rounded panels, so the panel corners stay visible.
     */
    private static final int BACKGROUND_COLOR = Color.rgb(200, 200, 200);
    /**
     * The spacing constants below are in dp and always pass through dpToPx before they reach a
     * layout call.
     */
    private static final int FORM_PADDING = 5;
    private static final int FORM_CORNER_RADIUS = 5;
    private static final int FORM_VERTICAL_PADDING = 10;
    private static final int FORM_HORIZONTAL_PADDING = 10;
    private static final int FORM_VERTICAL_SEPARATOR = 20;
    /**
     * Each Spanish label has an English twin among the EN_ constants. Every piece of visible text
     * picks one of the pair through isEnglish, which is fixed once in onCreate.
     */
    private static final String ES_CREDIT_CARD = "N\u00famero de Tarjeta";
    private static final String ES_EXPIRATION_DATE = "Vencimiento";
    private static final String ES_MMAA = "mm/aa";
    private static final String ES_CVV2 = "CVV2";
    private static final String ES_FIRST_NAME = "Nombre en la Tarjeta";
    private static final String ES_LAST_NAME = "Apellido en la Tarjeta";
    private static final String ES_EMAIL = "Correo Electr\u00f3nico";
    private static final String ES_FREQUENTLY_REMIND_CARDS = "Recordar Tarjeta Frecuente";
    private static final String ES_NAME_YOUR_CARD = "Alias";
    /**
     * The total is formatted with Locale.ENGLISH, so the decimal separator is always a dot. For
     * example, the PEN symbol and an amount of 25.5 give the symbol followed by "25.50",
     * right-aligned in a 14-character field with two decimals.
     */
    private static final String ES_TOTAL_FORMAT = "Total: %s   %14.02f";
    private static final String ES_PAY = "Pagar";
    private static final String ES_IS_PROCESSING = "Procesando...";
    private static final String ES_PLEASE_WAIT = "Por favor espere...";
    private static final String ES_OK = "Ok";
    private static final String ES_CVV2_HELP = "C\u00f3digo de Verificaci\u00f3n de Tarjeta (CVV2)";
    private static final String ES_USING_NEW_CARD = "Utilizar Otra Tarjeta";

    private static final String EN_CREDIT_CARD = "Card Number";
    private static final String EN_EXPIRATION_DATE = "Expiration";
    private static final String EN_MMAA = "mm/aa";
    private static final String EN_CVV2 = "CVV2";
    private static final String EN_FIRST_NAME = "Name on Card";
    private static final String EN_LAST_NAME = "Surname on Card";
    private static final String EN_EMAIL = "Email";
    private static final String EN_FREQUENTLY_REMIND_CARDS = "Remember Frequent Card";
    private static final String EN_NAME_YOUR_CARD = "Alias";
    private static final String EN_TOTAL_FORMAT = "Total: %s   %14.02f";
    private static final String EN_PAY = "Pay";
    private static final String EN_IS_PROCESSING = "Processing...";
    private static final String EN_PLEASE_WAIT = "Please wait...";
    private static final String EN_OK = "Ok";
    private static final String EN_CVV2_HELP = "Card Verification Value (CVV2)";
    private static final String EN_USING_NEW_CARD = "Use Different Card";

    private static final String ES_NOTIFICATION_TITLE = "Alerta";
    private static final String ES_NOTIFICATION_TITLE_DELETE_CARD = "Eliminar tarjeta";
    private static final String ES_NOTIFICATION_YES = "S\u00ed";
    private static final String ES_NOTIFICATION_NO = "No";
    private static final String ES_NOTIFICATION_CONFIRM_CLOSE = "\u00bfDesea cancelar la operaci\u00f3n?";
    private static final String ES_NOTIFICATION_CONFIRM_DELETE = "Desea eliminar la tarjeta seleccionada?";
    private static final String ES_NOTIFICATION_ERROR_MISSING_FIELD = "Campo obligatorio";
    private static final String ES_NOTIFICATION_ERROR_CREDIT_CARD = "N\u00famero de tarjeta no v\u00e1lido";
    private static final String ES_NOTIFICATION_ERROR_EXPIRATION = "Fecha de vencimiento no v\u00e1lida";
    private static final String ES_NOTIFICATION_ERROR_FIRST_NAME = "Nombre no v\u00e1lido";
    private static final String ES_NOTIFICATION_ERROR_LAST_NAME = "Apellido no v\u00e1lido";
    private static final String ES_NOTIFICATION_ERROR_EMAIL_FORMAT = "Correo electr\u00f3nico no v\u00e1lido";
    private static final String ES_NOTIFICATION_ERROR_CVV2 = "CVV2 no v\u00e1lido";
    private static final String ES_NOTIFICATION_ERROR_ALIAS = "Alias no v\u00e1lido";

    private static final String EN_NOTIFICATION_TITLE = "Warning";
    private static final String EN_NOTIFICATION_TITLE_DELETE_CARD = "Delete Card";
    private static final String EN_NOTIFICATION_YES = "Yes";
    private static final String EN_NOTIFICATION_NO = "No";
    private static final String EN_NOTIFICATION_CONFIRM_CLOSE = "Cancel payment?";
    private static final String EN_NOTIFICATION_CONFIRM_DELETE = "Delete selected card?";
    private static final String EN_NOTIFICATION_ERROR_MISSING_FIELD = "Mandatory field";
    private static final String EN_NOTIFICATION_ERROR_CREDIT_CARD = "Invalid card number";
    private static final String EN_NOTIFICATION_ERROR_EXPIRATION = "Invalid expiration date";
    private static final String EN_NOTIFICATION_ERROR_FIRST_NAME = "Invalid first name";
    private static final String EN_NOTIFICATION_ERROR_LAST_NAME = "Invalid surname";
    private static final String EN_NOTIFICATION_ERROR_EMAIL_FORMAT = "Invalid email";
    private static final String EN_NOTIFICATION_ERROR_CVV2 = "Invalid CVV2 format";
    private static final String EN_NOTIFICATION_ERROR_ALIAS = "Invalid alias";

    /**
     * Computed once, when the class is loaded. If the current year is Y, isValidExpiration accepts
     * years from Y through Y+20.
     */
    private static final int MAX_YEAR = Calendar.getInstance().get(Calendar.YEAR) + 20;
    /**
     * The length filter counts the spaces that creditCardTextWatcher inserts. Sixteen digits
     * become four groups joined by three spaces, which is 19 characters and fits under this limit.
     */
    private static final int MAX_LENGTH_CREDIT_CARD = 23;
    /**
     * The USD currency shows the dollar symbol. Any other currency, including the PEN default set
     * in onCreate, shows the sol symbol.
     */
    private static final String CURRENCY_SYMBOL_PEN = "S/.";
    private static final String CURRENCY_SYMBOL_USD = "US$";

    /**
     * Created in the constructor so that onPostExecute of UserInfoExecutorTask can call getAliases
     * even when the user fetch failed or was skipped. It is filled only from a successfully parsed
     * user reply.
     */
    private UserToken userInfo;
    private ZenroRenConfigurationContext context;
    private ScrollView scrollView;
    /**
     * Shared by every AsyncTask here. Each task assigns it in onPreExecute and dismisses it in
     * onPostExecute, so the field tracks only the most recently started task's dialog.
     */
    private ProgressDialog progressDialog;
    /**
     * Created only when the user has saved cards. btnPay2 reads it, and btnPay2 sits in the
     * saved-card panel, which becomes visible only in that same case.
     */
    private CardListAdapter adapter;

    /**
     * New-card form panel: card number, expiry, CVV, names, email, optional alias and pay button.
     */
    private LinearLayout addPaymentLayout;
    private ImageView imvLogo;
    private EditText edtCreditCard;
    private EditText edtExpireDate;
    private EditText edtCVV;
    private EditText edtFirstName;
    private EditText edtLastName;
    private EditText edtEmail;
    private CheckBox chkFrequentlyRemindCards;
    private EditText edtAlias;
    private TextView txtTotal;
    private ImageView imvClose;
    private Button btnPay;

    /**
     * Saved-card panel: list of aliases, optional CVV2 entry and pay button. It is shown instead
     * of the form when the user has saved cards.
     */
    private LinearLayout paymentListLayout;
    private ImageView imvLogo2;
    private LinearLayout newCardLayout;
    private ListView lvPayment;
    private EditText edtCVV2;
    private TextView txtTotal2;
    private ImageView imvClose2;
    private Button btnPay2;
    /**
     * Generated once per activity instance. The same value is sent to the profiler (with the
     * merchant prefix) and, without the prefix, as the device fingerprint id in requests, so the
     * two can be matched.
     */
    private String cyberSourceSessionId = UUID.randomUUID().toString();
    private TrustDefenderMobile profile;
    /**
     * True unless the configured language is SPANISH, or the language is DEFAULT and the device
     * locale's language is "es".
     */
    private boolean isEnglish;
    /**
     * Kept in fields because each watcher removes and re-adds itself while it rewrites its field's
     * text.
     */
    private TextWatcher creditCardTextWatcher;
    private TextWatcher expirationTextWatcher;

    /**
     * Pre-creates userInfo so that it is never null during the panel choice in
     * UserInfoExecutorTask.
     */
    public ZenroRenPaymentActivity() {
        userInfo = new UserToken();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before setContentView; the title feature cannot be requested after content has
        // been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        scrollView = new ScrollView(this);
        setContentView(this.scrollView);
        // Touches outside the window do not close the activity, so the only exits are the
        // confirmed close dialogs and the payment result.
        setFinishOnTouchOutside(false);

        Intent intent = getIntent();

        // Read parameters
        this.context = (ZenroRenConfigurationContext) intent.getSerializableExtra("pe.com.zenroren.lib.ZenroRenConfigurationContext");

        // A missing language falls back to DEFAULT, which follows the device locale, and a missing
        // currency falls back to PEN. Later code (the language switch, the total and the request
        // currency id) dereferences both values without checking for null.
        if (this.context.getLanguage() == null) {
            this.context.setLanguage(ZenroRenLanguage.DEFAULT);
        }

        if (this.context.getCurrency() == null) {
            this.context.setCurrency(ZenroRenCurrency.PEN);
        }

        // The ENGLISH case and this initial value agree. Only SPANISH, or DEFAULT on an "es"
        // locale, turns it off.
        isEnglish = true;

        switch (this.context.getLanguage()) {
            case DEFAULT:
                isEnglish = !(Locale.getDefault().getLanguage().equals("es"));
                break;
            case SPANISH:
                isEnglish = false;
                break;
            case ENGLISH:
                isEnglish = true;
                break;
        }

        // Profiling starts as early as possible, so that its asynchronous result is likely to be
        // ready when checkProfile runs at pay time.
        initProfiling();

        // Transaction and merchant ids must be 1 to 9 decimal digits. For example "123" passes,
        // while "" or a 10-digit value throws the RuntimeException below and aborts onCreate.
        String patternVal = "^[0-9]{1,9}$";

        if (!this.context.getTransactionId().matches(patternVal) || !this.context.getMerchantId().matches(patternVal)) {
            throw new RuntimeException("Invalid params format");
        }

        // Root container inside the ScrollView. Both panels are added to it, centred, and only one
        // of them is made visible at a time.
        RelativeLayout mainLayout = new RelativeLayout(this);
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        mainLayout.setLayoutParams(rlp);
        mainLayout.setPadding(dpToPx(this, FORM_PADDING), dpToPx(this, FORM_PADDING), dpToPx(this, FORM_PADDING), dpToPx(this, FORM_PADDING));
        mainLayout.setBackgroundColor(ZenroRenPaymentActivity.BACKGROUND_COLOR);
        scrollView.addView(mainLayout);

        paymentListLayout = new LinearLayout(ZenroRenPaymentActivity.this);
        rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rlp.addRule(RelativeLayout.CENTER_IN_PARENT);
        paymentListLayout.setLayoutParams(rlp);
        paymentListLayout.setPadding(dpToPx(this, ZenroRenPaymentActivity.FORM_HORIZONTAL_PADDING),
                dpToPx(this, ZenroRenPaymentActivity.FORM_VERTICAL_PADDING),
                dpToPx(this, ZenroRenPaymentActivity.FORM_HORIZONTAL_PADDING),
                dpToPx(this, ZenroRenPaymentActivity.FORM_VERTICAL_PADDING));
        paymentListLayout.setOrientation(LinearLayout.VERTICAL);
        paymentListLayout.setBackground(getRoundRectShape(dpToPx(this, ZenroRenPaymentActivity.FORM_CORNER_RADIUS), Color.WHITE));
        mainLayout.addView(paymentListLayout);
        // Hidden until UserInfoExecutorTask decides whether saved cards exist.
        paymentListLayout.setVisibility(View.GONE);

        RelativeLayout topLayout = new RelativeLayout(this);
        topLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        paymentListLayout.addView(topLayout);

        imvLogo2 = new ImageView(this);

        // Logo and icons are decoded from Base64 strings held in ZenroRenResources rather than
        // from drawable resources. The bitmap's pixel size is treated as a dp size and scaled
        // again by dpToPx.
        byte[] imgLogoByteData = Base64.decode(ZenroRenResources.imgLogoZenroRen, Base64.DEFAULT);
        Bitmap bitmapLogo = BitmapFactory.decodeByteArray(imgLogoByteData, 0, imgLogoByteData.length);
        RelativeLayout.LayoutParams lpLogo = new RelativeLayout.LayoutParams(dpToPx(this, bitmapLogo.getWidth()), dpToPx(this, bitmapLogo.getHeight()));
        lpLogo.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        lpLogo.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        imvLogo2.setImageBitmap(bitmapLogo);
        topLayout.addView(imvLogo2, lpLogo);

        imvClose2 = new ImageView(this);
        byte[] imgIcoClose = Base64.decode(ZenroRenResources.imgIcoClose, Base64.DEFAULT);
        Bitmap bitmapIcoClose = BitmapFactory.decodeByteArray(imgIcoClose, 0, imgIcoClose.length);
        RelativeLayout.LayoutParams lpClose = new RelativeLayout.LayoutParams(dpToPx(this, bitmapIcoClose.getWidth()), dpToPx(this, bitmapIcoClose.getHeight()));
        lpClose.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lpClose.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        imvClose2.setImageBitmap(bitmapIcoClose);
        topLayout.addView(imvClose2, lpClose);
        // Closing asks for confirmation. Yes sets RESULT_CANCELED with no data and finishes; No
        // just dismisses the dialog.
        imvClose2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new AlertDialog.Builder(ZenroRenPaymentActivity.this)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setMessage(isEnglish ? ZenroRenPaymentActivity.EN_NOTIFICATION_CONFIRM_CLOSE : ZenroRenPaymentActivity.ES_NOTIFICATION_CONFIRM_CLOSE)
                        .setPositiveButton(isEnglish ? ZenroRenPaymentActivity.EN_NOTIFICATION_YES : ZenroRenPaymentActivity.ES_NOTIFICATION_YES, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Log.i(TAG, "User cancelled form");
                                setResult(Activity.RESULT_CANCELED);
                                finish();
                            }
                        }).setNegativeButton(isEnglish ? ZenroRenPaymentActivity.EN_NOTIFICATION_NO : ZenroRenPaymentActivity.ES_NOTIFICATION_NO, null).show();
            }
        });

        // Tapping this row switches from the saved-card list to the new-card form. It is hidden
        // when the saved-card count reaches context.getMaxCardsPerToken().
        newCardLayout = new LinearLayout(this);
        newCardLayout.setOrientation(LinearLayout.HORIZONTAL);
        newCardLayout.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams lpNewCard = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        lpNewCard.setMargins(dpToPx(this, 0), dpToPx(this, ZenroRenPaymentActivity.FORM_VERTICAL_PADDING), dpToPx(this, 0),
                dpToPx(this, ZenroRenPaymentActivity.FORM_VERTICAL_PADDING));
        paymentListLayout.addView(newCardLayout, lpNewCard);

        ImageView imvPlus = new ImageView(this);
        byte[] imgIcoPlus = Base64.decode(ZenroRenResources.imgPlus, Base64.DEFAULT);
        Bitmap bitmapIcoPlus = BitmapFactory.decodeByteArray(imgIcoPlus, 0, imgIcoPlus.length);
        // The plus icon takes its width from its own bitmap but its height from the close icon's
        // bitmap.
        LinearLayout.LayoutParams lpPlus = new LinearLayout.LayoutParams(dpToPx(this, bitmapIcoPlus.getWidth()),
                dpToPx(this, bitmapIcoClose.getHeight()));
        imvPlus.setLayoutParams(lpPlus);
        imvPlus.setImageBitmap(bitmapIcoPlus);
        newCardLayout.addView(imvPlus);

        TextView txtNewCard = new TextView(this);
        txtNewCard.setTextColor(Color.BLACK);
        LinearLayout.LayoutParams lpBtnNewCard = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lpBtnNewCard.setMargins(dpToPx(this, 5), dpToPx(this, 0), dpToPx(this, 0), dpToPx(this, 0));
        txtNewCard.setLayoutParams(lpBtnNewCard);
        txtNewCard.setText(isEnglish ? EN_USING_NEW_CARD : ES_USING_NEW_CARD);
        txtNewCard.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        newCardLayout.addView(txtNewCard);
        newCardLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the visibility changes here; the saved-card panel keeps its selection and
                // its CVV2 text.
                paymentListLayout.setVisibility(View.GONE);
                addPaymentLayout.setVisibility(View.VISIBLE);
            }
        });

        View wseparator = new View(this);
        LinearLayout.LayoutParams lpw = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(this, ZenroRenPaymentActivity.FORM_PADDING));
        wseparator.setLayoutParams(lpw);
        wseparator.setBackgroundColor(Color.WHITE);
        paymentListLayout.addView(wseparator);

        View separator = new View(this);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(this, 1));
        separator.setLayoutParams(lp);
        separator.setBackgroundColor(Color.DKGRAY);
        paymentListLayout.addView(separator);

        // The list has a fixed height of 165 dp because it sits inside a ScrollView. Selection is
        // tracked by CardListAdapter through cardItemSelected, so the item click listener below
        // does nothing.
        lvPayment = new ListView(this);
        lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(this, 165));
        lvPayment.setLayoutParams(lp);
        lvPayment.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> listview, View parent, int position, long id) {
            }
        });
        paymentListLayout.addView(lvPayment);

        // The CVV2 field and an empty view each have weight 1, so the field takes half of the
        // row's width.
        LinearLayout cvvLayout = new LinearLayout(this);
        cvvLayout.setOrientation(LinearLayout.HORIZONTAL);
        cvvLayout.setLayoutParams(new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        paymentListLayout.addView(cvvLayout);

        edtCVV2 = new EditText(this);

        // dpToPx of 1 gives the screen density truncated to an int, so 1.5 gives 1 and 2.625 gives
        // 2. The value selects the 1x, 2x or 3x variant of each embedded image.
        int dpi = dpToPx(this, 1);
        String imgQuestionStr = dpi >= 3 ? ZenroRenResources.imgQuestion3d : dpi >= 2 ? ZenroRenResources.imgQuestion2d : ZenroRenResources.imgQuestion;
        byte[] imgQuestion = Base64.decode(imgQuestionStr, Base64.DEFAULT);
        Bitmap bitmapIcoQuestion = BitmapFactory.decodeByteArray(imgQuestion, 0, imgQuestion.length);
        BitmapDrawable dwbQuestion = new BitmapDrawable(this.getResources(), bitmapIcoQuestion);

        String image = ZenroRenResources.imgIcoCVV2;
        Log.d(TAG, "Density 1D");
        // Pick the icon matching the screen density
        if (dpi >= 3) {
            Log.d(TAG, "Changing to Density 3D");
            image = ZenroRenResources.imgIcoCVV2_3d;
        } else if (dpi >= 2) {
            Log.d(TAG, "Changing to Density 2D");
            image = ZenroRenResources.imgIcoCVV2_2d;
        }
        byte[] imgIcoCVV2 = Base64.decode(image, Base64.DEFAULT);
        Bitmap bitmapIcoCVV2 = BitmapFactory.decodeByteArray(imgIcoCVV2, 0, imgIcoCVV2.length);
        BitmapDrawable dwbCVV2 = new BitmapDrawable(this.getResources(), bitmapIcoCVV2);

        // Start drawable is the CVV icon and end drawable is the question-mark icon. The touch
        // listener below reads the end drawable as index 2 of getCompoundDrawables.
        edtCVV2.setCompoundDrawablesRelativeWithIntrinsicBounds(dwbCVV2, null, dwbQuestion, null);
        edtCVV2.setCompoundDrawablePadding(20);
        edtCVV2.setInputType(InputType.TYPE_CLASS_NUMBER);
        edtCVV2.setHint(isEnglish ? EN_CVV2 : ES_CVV2);
        // CVV2 entry is limited to three digits.
        edtCVV2.setFilters(new InputFilter[]{new InputFilter.LengthFilter(3)});
        // INVISIBLE rather than GONE keeps the row's height, so the layout does not jump when a
        // card that requires CVV2 is selected.
        edtCVV2.setVisibility(View.INVISIBLE);
        cvvLayout.addView(edtCVV2, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
        edtCVV2.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int DRAWABLE_RIGHT = 2;
                // A release counts as a tap on the help icon when its x lies within twice the icon
                // width of the field's right edge. For example, with a 600 px field and a 48 px
                // icon, that is x ≥ 504.
                if (event.getAction() == MotionEvent.ACTION_UP && event.getX() >= (edtCVV2.getWidth() - edtCVV2.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width() * 2)) {
                    ImageView imvCard = new ImageView(ZenroRenPaymentActivity.this);

                    int dpi = dpToPx(ZenroRenPaymentActivity.this, 1);
                    String imgCardStr = dpi >= 3 ? ZenroRenResources.imgCardCVV23d : dpi >= 2 ? ZenroRenResources.imgCardCVV22d : ZenroRenResources.imgCardCVV2;

                    byte[] imgCard = Base64.decode(imgCardStr, Base64.DEFAULT);
                    Bitmap bitmapCard = BitmapFactory.decodeByteArray(imgCard, 0, imgCard.length);
                    imvCard.setImageBitmap(bitmapCard);
                    imvCard.setLayoutParams(new RelativeLayout.LayoutParams(dpToPx(ZenroRenPaymentActivity.this, bitmapCard.getWidth()),
                            dpToPx(ZenroRenPaymentActivity.this, bitmapCard.getHeight())));
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(ZenroRenPaymentActivity.this);
                    alertDialog.setView(imvCard);
                    alertDialog.setTitle(isEnglish ? ZenroRenPaymentActivity.EN_CVV2_HELP : ZenroRenPaymentActivity.ES_CVV2_HELP);
                    alertDialog.setPositiveButton(isEnglish ? ZenroRenPaymentActivity.EN_OK : ZenroRenPaymentActivity.ES_OK, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }
                    );
                    alertDialog.show();

                    // Returning true consumes the tap, so tapping the help icon does not also
                    // focus the field or open the keyboard.
                    return true;
                }
                return false;
            }
        });
        edtCVV2.setImeOptions(EditorInfo.IME_ACTION_DONE);

        View emptyView = new View(this);
        cvvLayout.addView(emptyView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));

        separator = new View(this);
        lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(this, 1));
        separator.setLayoutParams(lp);
        separator.setBackgroundColor(Color.DKGRAY);
        paymentListLayout.addView(separator);

        LinearLayout totalLayout = new LinearLayout(this);
        totalLayout.setOrientation(LinearLayout.HORIZONTAL);
        totalLayout.setPadding(0, dpToPx(this, ZenroRenPaymentActivity.FORM_VERTICAL_SEPARATOR), 0, 0);
        totalLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        paymentListLayout.addView(totalLayout);

        txtTotal2 = new TextView(this);

        // Built once and shared by txtTotal2 and txtTotal.
        String total = String.format(Locale.ENGLISH, isEnglish ? ZenroRenPaymentActivity.EN_TOTAL_FORMAT : ZenroRenPaymentActivity.ES_TOTAL_FORMAT,
                this.context.getCurrency() == ZenroRenCurrency.USD ? ZenroRenPaymentActivity.CURRENCY_SYMBOL_USD : ZenroRenPaymentActivity.CURRENCY_SYMBOL_PEN,
                this.context.getAmount());
        txtTotal2.setText(total);

        txtTotal2.setTextColor(Color.rgb(46, 88, 159));
        txtTotal2.setTypeface(Typeface.DEFAULT_BOLD);
        totalLayout.addView(txtTotal2, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 2.0f));

        btnPay2 = new Button(ZenroRenPaymentActivity.this);
        btnPay2.setBackground(getRoundRectShape(dpToPx(this, ZenroRenPaymentActivity.FORM_CORNER_RADIUS), Color.rgb(46, 88, 159)));
        btnPay2.setTextColor(Color.WHITE);
        btnPay2.setText(this.isEnglish ? EN_PAY : ES_PAY);
        totalLayout.addView(btnPay2, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
        // Pays with the selected saved card. CVV2 is required only while its field is visible,
        // that is, when the selected card has requestCVV2Active.
        btnPay2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                if (edtCVV2.isShown() && edtCVV2.getText().toString().length() == 0) {
                    showMessage(ZenroRenPaymentActivity.this,
                            isEnglish ? ZenroRenPaymentActivity.EN_NOTIFICATION_TITLE : ZenroRenPaymentActivity.ES_NOTIFICATION_TITLE,
                            isEnglish ? ZenroRenPaymentActivity.EN_NOTIFICATION_ERROR_MISSING_FIELD : ZenroRenPaymentActivity.ES_NOTIFICATION_ERROR_MISSING_FIELD);

                    if (edtCVV2.getText().toString().length() == 0) {
                        edtCVV2.setFocusableInTouchMode(true);
                        edtCVV2.requestFocus();
                    }

                    return;
                }

                // Disabled before the request to prevent a double submission. It is enabled again
                // only when no card is selected, because a sent request always ends with finish().
                btnPay2.setEnabled(false);
                Log.i(TAG, String.valueOf(adapter.getSelectedPosition()));
                // INVALID_POSITION means no card has been picked from the list yet.
                if (adapter.getSelectedPosition() != ListView.INVALID_POSITION) {
                    String aliasName = adapter.getItem(adapter.getSelectedPosition()).getAlias();
                    // Call API with selected card
                    CardTransactionRequest request = new CardTransactionRequest();
                    request.setMerchantId(ZenroRenPaymentActivity.this.context.getMerchantId());
                    request.setPurchaseNumber(ZenroRenPaymentActivity.this.context.getTransactionId());
                    request.setCurrencyId(ZenroRenPaymentActivity.this.context.getCurrency().getValue());
                    request.setAmount(ZenroRenPaymentActivity.this.context.getAmount());
                    request.setExternalTransactionId(ZenroRenPaymentActivity.this.context.getExternalTransactionId());
                    request.setComment(ZenroRenPaymentActivity.this.context.getComment());
                    request.setAliasName(aliasName);

                    // -1 tells the request that no CVV2 was entered for a card that does not
                    // require one.
                    if (edtCVV2.isShown()) {
                        request.setCvv2Code(Integer.parseInt(edtCVV2.getText().toString()));
                    } else {
                        request.setCvv2Code(-1);
                    }

                    // Antifraud data is attached only when profiling succeeded. Any exception from
                    // the profiler or from the merchant-defined data map is stored under key "e"
                    // in the request data instead of stopping the payment.
                    try {
                        if (checkProfile()) {
                            request.getAntifraud().setDeviceFingerprintId(cyberSourceSessionId);
                            request.getAntifraud().setBillTo_city(ZenroRenPaymentActivity.CYBERSOURCE_BILLTO_CITY);
                            request.getAntifraud().setBillTo_street1(ZenroRenPaymentActivity.CYBERSOURCE_BILLTO_STREET1);
                            request.getAntifraud().setBillTo_country(ZenroRenPaymentActivity.CYBERSOURCE_BILLTO_COUNTRY);
                            request.getAntifraud().setBillTo_state(ZenroRenPaymentActivity.CYBERSOURCE_BILLTO_STATE);
                            request.getAntifraud().setBillTo_postalCode(ZenroRenPaymentActivity.CYBERSOURCE_BILLTO_POSTAL_CODE);


                            // Copies every merchant-defined entry from the configuration into the
                            // antifraud block. Keys with the same name are overwritten.
                            for (String key : ZenroRenPaymentActivity.this.context.getMerchantDefinedData().keySet()) {
                                request.getAntifraud().getMerchantDefineData().put(key, ZenroRenPaymentActivity.this.context.getMerchantDefinedData().get(key));
                            }
                        }
                    } catch (Exception e) {
                        request.getData().put("e", e.getLocalizedMessage());
                    }

                    new ProcessPaymentTokenAlias().execute(request);
                } else {
                    btnPay2.setEnabled(true);
                    new AlertDialog.Builder(v.getContext())
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setMessage("Seleccione una tarjeta para realizar su pago")
                            .show();
                }
            }
        });

        // The new-card form starts hidden as well. UserInfoExecutorTask shows it when there are no
        // saved cards, and newCardLayout shows it on demand.
        addPaymentLayout = new LinearLayout(ZenroRenPaymentActivity.this);
        rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rlp.addRule(RelativeLayout.CENTER_IN_PARENT);
        addPaymentLayout.setLayoutParams(rlp);
        addPaymentLayout.setPadding(dpToPx(this, ZenroRenPaymentActivity.FORM_HORIZONTAL_PADDING),
                dpToPx(this, ZenroRenPaymentActivity.FORM_VERTICAL_PADDING),
                dpToPx(this, ZenroRenPaymentActivity.FORM_HORIZONTAL_PADDING),
                dpToPx(this, ZenroRenPaymentActivity.FORM_VERTICAL_PADDING));
        addPaymentLayout.setOrientation(LinearLayout.VERTICAL);
        addPaymentLayout.setBackground(getRoundRectShape(dpToPx(this, ZenroRenPaymentActivity.FORM_CORNER_RADIUS), Color.WHITE));
        mainLayout.addView(addPaymentLayout);
        addPaymentLayout.setVisibility(View.GONE);

        topLayout = new RelativeLayout(this);
        topLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        addPaymentLayout.addView(topLayout);

        // The form's logo and close icon reuse the layout params built for the list panel, so they
        // get the same size and alignment.
        imvLogo = new ImageView(this);
        lpLogo.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        lpLogo.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        imvLogo.setImageBitmap(bitmapLogo);
        topLayout.addView(imvLogo, lpLogo);

        imvClose = new ImageView(this);
        lpClose.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lpClose.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        imvClose.setImageBitmap(bitmapIcoClose);
        topLayout.addView(imvClose, lpClose);
        imvClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new AlertDialog.Builder(ZenroRenPaymentActivity.this)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setMessage(isEnglish ? ZenroRenPaymentActivity.EN_NOTIFICATION_CONFIRM_CLOSE : ZenroRenPaymentActivity.ES_NOTIFICATION_CONFIRM_CLOSE)
                        .setPositiveButton(isEnglish ? ZenroRenPaymentActivity.EN_NOTIFICATION_YES : ZenroRenPaymentActivity.ES_NOTIFICATION_YES, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Log.i(TAG, "User cancelled form");
                                setResult(Activity.RESULT_CANCELED);
                                finish();
                            }
                        }).setNegativeButton(isEnglish ? ZenroRenPaymentActivity.EN_NOTIFICATION_NO : ZenroRenPaymentActivity.ES_NOTIFICATION_NO, null).show();
            }
        });

        edtCreditCard = new EditText(this);

        dpi = dpToPx(this, 1);
        String imgIcoCard = dpi >= 3 ? ZenroRenResources.imgIcoCard3d : dpi >= 2 ? ZenroRenResources.imgIcoCard2d : ZenroRenResources.imgIcoCard;

        byte[] imgIcoCardByteData = Base64.decode(imgIcoCard, Base64.DEFAULT);
        Bitmap bitmapIcoCard = BitmapFactory.decodeByteArray(imgIcoCardByteData, 0, imgIcoCardByteData.length);
        BitmapDrawable dwbCreditCard = new BitmapDrawable(this.getResources(), bitmapIcoCard);
        edtCreditCard.setCompoundDrawablesRelativeWithIntrinsicBounds(dwbCreditCard, null, null, null);
        edtCreditCard.setCompoundDrawablePadding(20);
        LinearLayout.LayoutParams lpCreditCard = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lpCreditCard.setMargins(dpToPx(this, 0), dpToPx(this, ZenroRenPaymentActivity.FORM_VERTICAL_SEPARATOR), dpToPx(this, 0), dpToPx(this, 0));
        edtCreditCard.setLayoutParams(lpCreditCard);
        edtCreditCard.setHint(isEnglish ? ZenroRenPaymentActivity.EN_CREDIT_CARD : ZenroRenPaymentActivity.ES_CREDIT_CARD);
        edtCreditCard.setInputType(InputType.TYPE_CLASS_NUMBER);
        // Limits the formatted text, including spaces, to MAX_LENGTH_CREDIT_CARD characters.
        edtCreditCard.setFilters(new InputFilter[]{new InputFilter.LengthFilter(ZenroRenPaymentActivity.MAX_LENGTH_CREDIT_CARD)});
        addPaymentLayout.addView(edtCreditCard);

        cvvLayout = new LinearLayout(this);
        cvvLayout.setOrientation(LinearLayout.HORIZONTAL);
        cvvLayout.setLayoutParams(new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        addPaymentLayout.addView(cvvLayout);

        edtExpireDate = new EditText(this);
        image = dpi >= 3 ? ZenroRenResources.imgIcoExpiration3d : dpi >= 2 ? ZenroRenResources.imgIcoExpiration2d : ZenroRenResources.imgIcoExpiration;
        byte[] imgIcoExpiration = Base64.decode(image, Base64.DEFAULT);
        Bitmap bitmapIcoExpiration = BitmapFactory.decodeByteArray(imgIcoExpiration, 0, imgIcoExpiration.length);
        BitmapDrawable dwbExpiration = new BitmapDrawable(this.getResources(), bitmapIcoExpiration);
        edtExpireDate.setCompoundDrawablesRelativeWithIntrinsicBounds(dwbExpiration, null, null, null);
        edtExpireDate.setCompoundDrawablePadding(20);
        edtExpireDate.setInputType(InputType.TYPE_CLASS_NUMBER);
        edtExpireDate.setHint(isEnglish ? EN_EXPIRATION_DATE : ES_EXPIRATION_DATE);
        // Five characters fit exactly the "mm/yy" shape that expirationTextWatcher produces, for
        // example "08/27".
        edtExpireDate.setFilters(new InputFilter[]{new InputFilter.LengthFilter(5)});
        cvvLayout.addView(edtExpireDate, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
        // The hint changes from the label to the mm/yy pattern on first focus and keeps that hint
        // afterwards.
        edtExpireDate.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    edtExpireDate.setHint(isEnglish ? ZenroRenPaymentActivity.EN_MMAA : ZenroRenPaymentActivity.ES_MMAA);
                }
            }
        });

        edtCVV = new EditText(this);
        // Reuses the CVV and question-mark drawables created for edtCVV2, so both CVV fields look
        // alike.
        edtCVV.setCompoundDrawablesRelativeWithIntrinsicBounds(dwbCVV2, null, dwbQuestion, null);
        edtCVV.setCompoundDrawablePadding(20);
        edtCVV.setInputType(InputType.TYPE_CLASS_NUMBER);
        edtCVV.setHint(isEnglish ? EN_CVV2 : ES_CVV2);
        edtCVV.setFilters(new InputFilter[]{new InputFilter.LengthFilter(3)});
        cvvLayout.addView(edtCVV, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
        // Same help-icon hit test as edtCVV2, but returning false lets the field still take focus
        // from the same tap.
        edtCVV.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int DRAWABLE_RIGHT = 2;
                if (event.getAction() == MotionEvent.ACTION_UP && event.getX() >= (edtCVV.getWidth() - edtCVV.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width() * 2)) {
                    ImageView imvCard = new ImageView(ZenroRenPaymentActivity.this);

                    int dpi = dpToPx(ZenroRenPaymentActivity.this, 1);
                    String imgCardStr = dpi >= 3 ? ZenroRenResources.imgCardCVV23d : dpi >= 2 ? ZenroRenResources.imgCardCVV22d : ZenroRenResources.imgCardCVV2;

                    byte[] imgCard = Base64.decode(imgCardStr, Base64.DEFAULT);
                    Bitmap bitmapCard = BitmapFactory.decodeByteArray(imgCard, 0, imgCard.length);
                    imvCard.setImageBitmap(bitmapCard);
                    imvCard.setLayoutParams(new RelativeLayout.LayoutParams(dpToPx(ZenroRenPaymentActivity.this, bitmapCard.getWidth()),
                            dpToPx(ZenroRenPaymentActivity.this, bitmapCard.getHeight())));
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(ZenroRenPaymentActivity.this);
                    alertDialog.setView(imvCard);
                    alertDialog.setTitle(isEnglish ? ZenroRenPaymentActivity.EN_CVV2_HELP : ZenroRenPaymentActivity.ES_CVV2_HELP);
                    alertDialog.setPositiveButton(isEnglish ? ZenroRenPaymentActivity.EN_OK : ZenroRenPaymentActivity.ES_OK, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }
                    );
                    alertDialog.show();
                }
                return false;
            }
        });

        // All three card fields close the keyboard with a Done action instead of moving to the
        // next field.
        edtCreditCard.setImeOptions(EditorInfo.IME_ACTION_DONE);
        edtExpireDate.setImeOptions(EditorInfo.IME_ACTION_DONE);
        edtCVV.setImeOptions(EditorInfo.IME_ACTION_DONE);

        edtFirstName = new EditText(this);
        image = dpi >= 3 ? ZenroRenResources.imgIcoCardHolder3d : dpi >= 2 ? ZenroRenResources.imgIcoCardHolder2d : ZenroRenResources.imgIcoCardHolder;
        byte[] imgIcoCardHolder1 = Base64.decode(image, Base64.DEFAULT);
        Bitmap bitmapIcoCardHolder1 = BitmapFactory.decodeByteArray(imgIcoCardHolder1, 0, imgIcoCardHolder1.length);
        BitmapDrawable dwbCardHolder1 = new BitmapDrawable(this.getResources(), bitmapIcoCardHolder1);
        edtFirstName.setCompoundDrawablesRelativeWithIntrinsicBounds(dwbCardHolder1, null, null, null);
        edtFirstName.setCompoundDrawablePadding(20);
        edtFirstName.setInputType(InputType.TYPE_CLASS_TEXT);

        // Card-holder names and email are pre-filled from the configuration when present. The user
        // can still edit them.
        if (this.context.getCustomerFirstName() != null) {
            edtFirstName.setText(this.context.getCustomerFirstName());
        }

        edtFirstName.setHint(isEnglish ? ZenroRenPaymentActivity.EN_FIRST_NAME : ZenroRenPaymentActivity.ES_FIRST_NAME);
        addPaymentLayout.addView(edtFirstName);

        edtLastName = new EditText(this);
        // The last-name icon is decoded again from the same card-holder image string selected for
        // the first name.
        byte[] imgIcoCardHolder2 = Base64.decode(image, Base64.DEFAULT);
        Bitmap bitmapIcoCardHolder2 = BitmapFactory.decodeByteArray(imgIcoCardHolder2, 0, imgIcoCardHolder2.length);
        BitmapDrawable dwbCardHolder2 = new BitmapDrawable(this.getResources(), bitmapIcoCardHolder2);
        edtLastName.setCompoundDrawablesRelativeWithIntrinsicBounds(dwbCardHolder2, null, null, null);
        edtLastName.setCompoundDrawablePadding(20);
        edtLastName.setInputType(InputType.TYPE_CLASS_TEXT);
        edtLastName.setHint(isEnglish ? ZenroRenPaymentActivity.EN_LAST_NAME : ZenroRenPaymentActivity.ES_LAST_NAME);

        if (this.context.getCustomerLastName() != null) {
            edtLastName.setText(this.context.getCustomerLastName());
        }

        addPaymentLayout.addView(edtLastName);

        edtEmail = new EditText(this);
        dpi = dpToPx(this, 1);
        String imgIcoEmailStr = dpi >= 3 ? ZenroRenResources.imgIcoEmail3d : dpi >= 2 ? ZenroRenResources.imgIcoEmail2d : ZenroRenResources.imgIcoEmail;
        byte[] imgIcoEmail = Base64.decode(imgIcoEmailStr, Base64.DEFAULT);
        Bitmap bitmapIcoEmail = BitmapFactory.decodeByteArray(imgIcoEmail, 0, imgIcoEmail.length);
        BitmapDrawable dwbEmail = new BitmapDrawable(this.getResources(), bitmapIcoEmail);
        edtEmail.setCompoundDrawablesRelativeWithIntrinsicBounds(dwbEmail, null, null, null);
        edtEmail.setCompoundDrawablePadding(20);
        edtEmail.setHint(isEnglish ? ZenroRenPaymentActivity.EN_EMAIL : ZenroRenPaymentActivity.ES_EMAIL);
        edtEmail.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

        if (this.context.getCustomerEmail() != null) {
            edtEmail.setText(this.context.getCustomerEmail());
        }

        addPaymentLayout.addView(edtEmail);

        LinearLayout aliasLayout = new LinearLayout(this);
        aliasLayout.setOrientation(LinearLayout.HORIZONTAL);
        aliasLayout.setLayoutParams(new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        addPaymentLayout.addView(aliasLayout);

        // When checked, the card is saved under an alias: the alias field appears and
        // ProcessPaymentRaw chooses the user-specific URL when a user token exists.
        chkFrequentlyRemindCards = new CheckBox(this);
        chkFrequentlyRemindCards.setText(isEnglish ? EN_FREQUENTLY_REMIND_CARDS : ES_FREQUENTLY_REMIND_CARDS);
        chkFrequentlyRemindCards.setTextColor(Color.BLACK);
        chkFrequentlyRemindCards.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null);
        aliasLayout.addView(chkFrequentlyRemindCards, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        chkFrequentlyRemindCards.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    int DRAWABLE_RIGHT = 2;
                    Drawable rightDrawable = chkFrequentlyRemindCards.getCompoundDrawables()[DRAWABLE_RIGHT];
                    // The help dialog opens only when a right compound drawable exists and the
                    // release lands within twice its width of the right edge.
                    if (rightDrawable != null && event.getX() >= (chkFrequentlyRemindCards.getWidth() - rightDrawable.getBounds().width() * 2)) {

                        ImageView imvCard = new ImageView(ZenroRenPaymentActivity.this);

                        int dpi = dpToPx(ZenroRenPaymentActivity.this, 1);
                        String imgCardStr = dpi >= 3 ? ZenroRenResources.imgCardCVV23d : dpi >= 2 ? ZenroRenResources.imgCardCVV22d : ZenroRenResources.imgCardCVV2;

                        byte[] imgCard = Base64.decode(imgCardStr, Base64.DEFAULT);
                        Bitmap bitmapCard = BitmapFactory.decodeByteArray(imgCard, 0, imgCard.length);
                        imvCard.setImageBitmap(bitmapCard);
                        imvCard.setLayoutParams(new RelativeLayout.LayoutParams(dpToPx(ZenroRenPaymentActivity.this, bitmapCard.getWidth()),
                                dpToPx(ZenroRenPaymentActivity.this, bitmapCard.getHeight())));
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(ZenroRenPaymentActivity.this);
                        alertDialog.setView(imvCard);
                        alertDialog.setTitle(isEnglish ? ZenroRenPaymentActivity.EN_CVV2_HELP : ZenroRenPaymentActivity.ES_CVV2_HELP);
                        alertDialog.setPositiveButton(isEnglish ? ZenroRenPaymentActivity.EN_OK : ZenroRenPaymentActivity.ES_OK, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                }
                        );
                        alertDialog.show();
                        return true;
                    }
                }
                return false;
            }
        });

        // Checking the box clears the label and shrinks the box to its own width, so the alias
        // field (weight 1) fills the rest of the row. Unchecking restores the full-width label and
        // hides the alias field.
        chkFrequentlyRemindCards.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton btn, boolean checked) {
                if (checked) {
                    chkFrequentlyRemindCards.setText("");
                    chkFrequentlyRemindCards.setLayoutParams(new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
                    chkFrequentlyRemindCards.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null);
                    edtAlias.setVisibility(View.VISIBLE);
                } else {
                    chkFrequentlyRemindCards.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null);
                    chkFrequentlyRemindCards.setText(isEnglish ? EN_FREQUENTLY_REMIND_CARDS : ES_FREQUENTLY_REMIND_CARDS);
                    chkFrequentlyRemindCards.setLayoutParams(new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
                    edtAlias.setVisibility(View.GONE);
                }
            }
        });

        dpi = dpToPx(this, 1);
        String imgIcoAliasStr = dpi >= 3 ? ZenroRenResources.imgIcoAlias3d : dpi >= 2 ? ZenroRenResources.imgIcoAlias2d : ZenroRenResources.imgIcoAlias;
        edtAlias = new EditText(this);
        byte[] imgIcoAlias = Base64.decode(imgIcoAliasStr, Base64.DEFAULT);
        Bitmap bitmapIcoAlias = BitmapFactory.decodeByteArray(imgIcoAlias, 0, imgIcoAlias.length);
        BitmapDrawable dwbAlias = new BitmapDrawable(this.getResources(), bitmapIcoAlias);
        edtAlias.setCompoundDrawablesRelativeWithIntrinsicBounds(dwbAlias, null, null, null);
        edtAlias.setCompoundDrawablePadding(20);
        edtAlias.setInputType(InputType.TYPE_CLASS_TEXT);
        // Aliases are limited to 11 characters. isValidAlphanumeric checks their content at pay
        // time.
        edtAlias.setFilters(new InputFilter[]{new InputFilter.LengthFilter(11)});
        edtAlias.setHint(isEnglish ? ZenroRenPaymentActivity.EN_NAME_YOUR_CARD : ZenroRenPaymentActivity.ES_NAME_YOUR_CARD);
        edtAlias.setVisibility(View.GONE);
        aliasLayout.addView(edtAlias, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));

        separator = new View(this);
        lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(this, 1));
        separator.setLayoutParams(lp);
        separator.setBackgroundColor(Color.DKGRAY);
        addPaymentLayout.addView(separator);

        totalLayout = new LinearLayout(this);
        totalLayout.setOrientation(LinearLayout.HORIZONTAL);
        totalLayout.setPadding(0, dpToPx(this, ZenroRenPaymentActivity.FORM_VERTICAL_SEPARATOR), 0, 0);
        totalLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        addPaymentLayout.addView(totalLayout);

        txtTotal = new TextView(this);
        txtTotal.setText(total);

        txtTotal.setTextColor(Color.rgb(46, 88, 159));
        txtTotal.setTypeface(Typeface.DEFAULT_BOLD);
        totalLayout.addView(txtTotal, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 2.0f));

        btnPay = new Button(this);

        btnPay.setBackground(getRoundRectShape(dpToPx(this, ZenroRenPaymentActivity.FORM_CORNER_RADIUS), Color.rgb(46, 88, 159)));
        btnPay.setTextColor(Color.WHITE);
        btnPay.setText(this.isEnglish ? EN_PAY : ES_PAY);
        totalLayout.addView(btnPay, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));

        // Pays with a newly entered card. All six required fields must be non-empty; after that,
        // each check runs in order, and the first failure shows a message, focuses its field and
        // stops.
        btnPay.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (edtCreditCard.getText().toString().length() != 0 &&
                        edtExpireDate.getText().toString().length() != 0 &&
                        edtCVV.getText().toString().length() != 0 &&
                        edtFirstName.getText().toString().length() != 0 &&
                        edtLastName.getText().toString().length() != 0 &&
                        edtEmail.getText().toString().length() != 0) {

                    // Only 16-digit numbers starting with 4 that pass the Luhn check are accepted
                    // (see isValidCreditCard).
                    if (!isValidCreditCard(edtCreditCard.getText().toString())) {
                        showMessage(ZenroRenPaymentActivity.this,
                                isEnglish ? ZenroRenPaymentActivity.EN_NOTIFICATION_TITLE : ZenroRenPaymentActivity.ES_NOTIFICATION_TITLE,
                                isEnglish ? ZenroRenPaymentActivity.EN_NOTIFICATION_ERROR_CREDIT_CARD : ZenroRenPaymentActivity.ES_NOTIFICATION_ERROR_CREDIT_CARD);

                        edtCreditCard.setFocusableInTouchMode(true);
                        edtCreditCard.requestFocus();
                        return;
                    }

                    String monthYear = edtExpireDate.getText().toString();

                    if (!isValidExpiration(monthYear)) {
                        showMessage(ZenroRenPaymentActivity.this,
                                isEnglish ? ZenroRenPaymentActivity.EN_NOTIFICATION_TITLE : ZenroRenPaymentActivity.ES_NOTIFICATION_TITLE,
                                isEnglish ? ZenroRenPaymentActivity.EN_NOTIFICATION_ERROR_EXPIRATION : ZenroRenPaymentActivity.ES_NOTIFICATION_ERROR_EXPIRATION);

                        edtExpireDate.setFocusableInTouchMode(true);
                        edtExpireDate.requestFocus();
                        return;
                    }

                    // Exactly three digits are needed here, even though the emptiness check above
                    // only ruled out zero length.
                    if (edtCVV.getText().toString().length() != 3) {
                        showMessage(ZenroRenPaymentActivity.this,
                                isEnglish ? ZenroRenPaymentActivity.EN_NOTIFICATION_TITLE : ZenroRenPaymentActivity.ES_NOTIFICATION_TITLE,
                                isEnglish ? ZenroRenPaymentActivity.EN_NOTIFICATION_ERROR_CVV2 : ZenroRenPaymentActivity.ES_NOTIFICATION_ERROR_CVV2);

                        edtCVV.setFocusableInTouchMode(true);
                        edtCVV.requestFocus();
                        return;
                    }

                    if (!isValidName(edtFirstName.getText().toString())) {
                        showMessage(ZenroRenPaymentActivity.this,
                                isEnglish ? ZenroRenPaymentActivity.EN_NOTIFICATION_TITLE : ZenroRenPaymentActivity.ES_NOTIFICATION_TITLE,
                                isEnglish ? ZenroRenPaymentActivity.EN_NOTIFICATION_ERROR_FIRST_NAME : ZenroRenPaymentActivity.ES_NOTIFICATION_ERROR_FIRST_NAME);

                        edtFirstName.setFocusableInTouchMode(true);
                        edtFirstName.requestFocus();
                        return;
                    }

                    if (!isValidName(edtLastName.getText().toString())) {
                        showMessage(ZenroRenPaymentActivity.this,
                                isEnglish ? ZenroRenPaymentActivity.EN_NOTIFICATION_TITLE : ZenroRenPaymentActivity.ES_NOTIFICATION_TITLE,
                                isEnglish ? ZenroRenPaymentActivity.EN_NOTIFICATION_ERROR_LAST_NAME : ZenroRenPaymentActivity.ES_NOTIFICATION_ERROR_LAST_NAME);

                        edtLastName.setFocusableInTouchMode(true);
                        edtLastName.requestFocus();
                        return;
                    }

                    if (!isValidEmail(edtEmail.getText().toString())) {
                        showMessage(ZenroRenPaymentActivity.this,
                                isEnglish ? ZenroRenPaymentActivity.EN_NOTIFICATION_TITLE : ZenroRenPaymentActivity.ES_NOTIFICATION_TITLE,
                                isEnglish ? ZenroRenPaymentActivity.EN_NOTIFICATION_ERROR_EMAIL_FORMAT : ZenroRenPaymentActivity.ES_NOTIFICATION_ERROR_EMAIL_FORMAT);

                        edtEmail.setFocusableInTouchMode(true);
                        edtEmail.requestFocus();
                        return;
                    }

                    // The alias is checked only when the remember box is ticked, so an unticked
                    // box ignores whatever text is left in the alias field.
                    if (chkFrequentlyRemindCards.isChecked() && !isValidAlphanumeric(edtAlias.getText().toString())) {
                        showMessage(ZenroRenPaymentActivity.this,
                                isEnglish ? ZenroRenPaymentActivity.EN_NOTIFICATION_TITLE : ZenroRenPaymentActivity.ES_NOTIFICATION_TITLE,
                                isEnglish ? ZenroRenPaymentActivity.EN_NOTIFICATION_ERROR_ALIAS : ZenroRenPaymentActivity.ES_NOTIFICATION_ERROR_ALIAS);

                        edtAlias.setFocusableInTouchMode(true);
                        edtAlias.requestFocus();
                        return;
                    }

                    // Disabled before the request is sent. The button is not re-enabled, because
                    // ProcessPaymentRaw always finishes the activity.
                    btnPay.setEnabled(false);
                    Log.i(TAG, "Pay button clicked and form is valid");

                    CardTransactionRequest request = new CardTransactionRequest();

                    try {
                        if (checkProfile()) {
                            request.getAntifraud().setDeviceFingerprintId(cyberSourceSessionId);
                            request.getAntifraud().setBillTo_city(ZenroRenPaymentActivity.CYBERSOURCE_BILLTO_CITY);
                            request.getAntifraud().setBillTo_street1(ZenroRenPaymentActivity.CYBERSOURCE_BILLTO_STREET1);
                            request.getAntifraud().setBillTo_country(ZenroRenPaymentActivity.CYBERSOURCE_BILLTO_COUNTRY);
                            request.getAntifraud().setBillTo_state(ZenroRenPaymentActivity.CYBERSOURCE_BILLTO_STATE);
                            request.getAntifraud().setBillTo_postalCode(ZenroRenPaymentActivity.CYBERSOURCE_BILLTO_POSTAL_CODE);

                            for (String key : ZenroRenPaymentActivity.this.context.getMerchantDefinedData().keySet()) {
                                request.getAntifraud().getMerchantDefineData().put(key, ZenroRenPaymentActivity.this.context.getMerchantDefinedData().get(key));
                            }
                        }
                    } catch (Exception e) {
                        request.getData().put("e", e.getLocalizedMessage());
                    }

                    request.setMerchantId(ZenroRenPaymentActivity.this.context.getMerchantId());
                    request.setPurchaseNumber(ZenroRenPaymentActivity.this.context.getTransactionId());
                    request.setFirstName(edtFirstName.getText().toString());
                    request.setLastName(edtLastName.getText().toString());

                    // The expiry has already passed isValidExpiration, so splitting on "/" gives a
                    // month and a two-digit year. For example, "08/27" becomes month 8 and year
                    // "20"+"27" = 2027.
                    String[] expirationDate = edtExpireDate.getText().toString().split("/");

                    request.setExpirationMonth(Integer.parseInt(expirationDate[0]));
                    request.setExpirationYear(Integer.parseInt(String.format("20%s", expirationDate[1])));
                    request.setCurrencyId(ZenroRenPaymentActivity.this.context.getCurrency().getValue());
                    // Spaces added by creditCardTextWatcher are removed, so the request carries
                    // digits only.
                    request.setCardNumber(edtCreditCard.getText().toString().replace(" ",""));
                    request.setCvv2Code(Integer.parseInt(edtCVV.getText().toString()));
                    request.setEmail(edtEmail.getText().toString());
                    request.setComment(ZenroRenPaymentActivity.this.context.getComment());
                    request.setAmount(ZenroRenPaymentActivity.this.context.getAmount());
                    request.setExternalTransactionId(ZenroRenPaymentActivity.this.context.getExternalTransactionId());

                    // createAlias asks the request to store the card under the entered alias.
                    // Without the tick the flag is false and no alias name is sent.
                    if (chkFrequentlyRemindCards.isChecked()) {
                        Log.i(TAG, "Alias");
                        request.setCreateAlias(true);
                        request.setAliasName(edtAlias.getText().toString());
                    } else {
                        request.setCreateAlias(false);
                    }

                    new ProcessPaymentRaw().execute(request);
                } else {
                    showMessage(ZenroRenPaymentActivity.this,
                            isEnglish ? ZenroRenPaymentActivity.EN_NOTIFICATION_TITLE : ZenroRenPaymentActivity.ES_NOTIFICATION_TITLE,
                            isEnglish ? ZenroRenPaymentActivity.EN_NOTIFICATION_ERROR_MISSING_FIELD : ZenroRenPaymentActivity.ES_NOTIFICATION_ERROR_MISSING_FIELD);

                    // Focus moves to the first empty field in form order. The branch chain follows
                    // the same order as the emptiness test above.
                    if (edtCreditCard.getText().toString().length() == 0) {
                        edtCreditCard.setFocusableInTouchMode(true);
                        edtCreditCard.requestFocus();
                    } else if (edtExpireDate.getText().toString().length() == 0) {
                        edtExpireDate.setFocusableInTouchMode(true);
                        edtExpireDate.requestFocus();
                    } else if (edtCVV.getText().toString().length() == 0) {
                        edtCVV.setFocusableInTouchMode(true);
                        edtCVV.requestFocus();
                    } else if (edtFirstName.getText().toString().length() == 0) {
                        edtFirstName.setFocusableInTouchMode(true);
                        edtFirstName.requestFocus();
                    } else if (edtLastName.getText().toString().length() == 0) {
                        edtLastName.setFocusableInTouchMode(true);
                        edtLastName.requestFocus();
                    } else if (edtEmail.getText().toString().length() == 0) {
                        edtEmail.setFocusableInTouchMode(true);
                        edtEmail.requestFocus();
                    }
                }
            }
        });

        // Rewrites the expiry text as two-character groups separated by "/" after every change,
        // whether the user typed or deleted.
        expirationTextWatcher = new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String val = edtExpireDate.getText().toString();
                String newVal = "";
                val = val.replace("/", "");

                // Example: typing "1225" gives val "1225", then newVal "12/", then "12/25/". The
                // trailing slash is cut below, which gives "12/25". A single "1" gives "1".
                while (val.length() != 0) {
                    // take up to 2 characters from the input string and append them to the formatted value
                    int i = 2;

                    if (val.length() < i) {
                        i = val.length();
                    }

                    newVal = newVal + val.substring(0, i) + "/";

                    // then, remove the characters from the input
                    val = val.substring(i, val.length());
                }

                if (newVal.length() > 0) {
                    newVal = newVal.substring(0, newVal.length() - 1);
                }

                // setText would fire this watcher again and recurse without end, so the watcher
                // detaches itself while it writes.
                edtExpireDate.removeTextChangedListener(expirationTextWatcher);
                edtExpireDate.setText(newVal);
                // Moves the caret to the end, because setText would otherwise leave it at the
                // start.
                Selection.setSelection(edtExpireDate.getText(), newVal.length());
                edtExpireDate.addTextChangedListener(expirationTextWatcher);
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
            }
        };

        edtExpireDate.addTextChangedListener(expirationTextWatcher);

        // Same scheme as the expiry watcher, but with four-digit groups separated by spaces. For
        // example, "4111111111111111" becomes "4111 1111 1111 1111".
        creditCardTextWatcher = new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String val = edtCreditCard.getText().toString();
                String newVal = "";
                val = val.replace(" ", "");

                while (val.length() != 0) {
                    int i = 4;

                    if (val.length() < i) {
                        i = val.length();
                    }

                    newVal = newVal + val.substring(0, i) + " ";

                    // then, remove the characters from the input
                    val = val.substring(i, val.length());
                }

                if (newVal.length() > 0) {
                    newVal = newVal.substring(0, newVal.length() - 1);
                }

                edtCreditCard.removeTextChangedListener(creditCardTextWatcher);
                edtCreditCard.setText(newVal);
                Selection.setSelection(edtCreditCard.getText(), newVal.length());
                edtCreditCard.addTextChangedListener(creditCardTextWatcher);
            }
        };

        edtCreditCard.addTextChangedListener(creditCardTextWatcher);

        // getTextSize reports pixels. Here the editors take the button's default size and the
        // totals take an editor's default size. For example, 42 px at a scaled density of 3
        // becomes 14 sp.
        float actualSizeBtn = btnPay.getTextSize();
        float actualSizeEdt = edtCreditCard.getTextSize();

        // getTextSize returns pixels while setTextSize expects sp, so convert before applying
        txtTotal.setTextSize(pixelsToSp(this, actualSizeEdt));
        txtTotal2.setTextSize(pixelsToSp(this, actualSizeEdt));
        edtCreditCard.setTextSize(pixelsToSp(this, actualSizeBtn));
        edtExpireDate.setTextSize(pixelsToSp(this, actualSizeBtn));
        edtCVV.setTextSize(pixelsToSp(this, actualSizeBtn));
        edtCVV2.setTextSize(pixelsToSp(this, actualSizeBtn));
        edtFirstName.setTextSize(pixelsToSp(this, actualSizeBtn));
        edtLastName.setTextSize(pixelsToSp(this, actualSizeBtn));
        edtEmail.setTextSize(pixelsToSp(this, actualSizeBtn));
        edtAlias.setTextSize(pixelsToSp(this, actualSizeBtn));
        chkFrequentlyRemindCards.setTextSize(pixelsToSp(this, actualSizeBtn));

        // Runs last, after both panels and all widgets exist, because its onPostExecute shows one
        // panel and fills the list adapter.
        new UserInfoExecutorTask().execute();
    }

    /**
     * Must run before checkProfile, which reads the profile field. The request is asynchronous:
     * the EndNotifier only logs the outcome, and checkProfile later polls the result.
     */
    private void initProfiling() {
        Log.d(TAG, "ZenroRen Version " + ZENROREN_LIB_VERSION);
        Log.d(TAG, "CyberSource Version 3.0-105");
        Log.d(TAG, "Starting CyberSource profiling - Timeout " + ZenroRenPaymentActivity.CYBERSOURCE_TIMEOUT);
        boolean isTesting = this.context.isTesting();

        // context.isTesting() picks the test or production org id.
        profile = isTesting ? new TrustDefenderMobile(ZenroRenPaymentActivity.CYBERSOURCE_ORGID_TEST) : new TrustDefenderMobile(ZenroRenPaymentActivity.CYBERSOURCE_ORGID_PROD);

        // The profiler's session id is the merchant id followed by cyberSourceSessionId. Requests
        // later send only cyberSourceSessionId as the fingerprint id.
        ProfilingOptions options = new ProfilingOptions().setSessionID(ZenroRenPaymentActivity.CYBERSOURCE_MERCHANTID + cyberSourceSessionId);
        // Location services are not registered, and the application context is passed so the
        // profiler does not hold this activity.
        Config config = new Config().setTimeout(CYBERSOURCE_TIMEOUT).setRegisterForLocationServices(false).setContext(getApplicationContext()).setEndNotifier(new EndNotifier() {
            @Override
            public void complete(ProfilingResult result) {
                Log.d(TAG, "On complete");

                if (result.getStatus() == THMStatusCode.THM_OK) {
                    Log.d(TAG, "Session ID " + result.getSessionID());
                } else {
                    Log.e(TAG, result.getStatus().getDesc());
                }
            }
        });

        // init must come before doProfileRequest, because the request uses this config.
        profile.init(config);
        Log.d(TAG, "Setting profile request options. SessionId: " + cyberSourceSessionId);
        profile.doProfileRequest(options);
    }

    /**
     * Reports whether profiling has already finished with THM_OK at the moment of the call. Any
     * other status logs its description and returns false, so the caller sends the payment without
     * antifraud data.
     */
    private boolean checkProfile() {
        ProfilingResult result = profile.getResult();

        if (result.getStatus() == THMStatusCode.THM_OK) {
            Log.d(TAG, "Profile sessionId: " + result.getSessionID());
            Log.d(TAG, "CyberSource sessionId: " + cyberSourceSessionId);
            Log.d(TAG, "3.0-105");

            return true;
        }

        Log.e(TAG, "CyberSource Profiling failed:" + profile.getResult().getStatus().getDesc());
        Log.d(TAG, "Forcing package scan");

        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Back asks for the same confirmation as the close icons instead of leaving at once. Yes
     * returns RESULT_CANCELED.
     */
    public void onBackPressed() {
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setMessage(isEnglish ? ZenroRenPaymentActivity.EN_NOTIFICATION_CONFIRM_CLOSE : ZenroRenPaymentActivity.ES_NOTIFICATION_CONFIRM_CLOSE)
                .setPositiveButton(isEnglish ? ZenroRenPaymentActivity.EN_NOTIFICATION_YES : ZenroRenPaymentActivity.ES_NOTIFICATION_YES, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Log.i(TAG, "User cancelled form");
                        setResult(Activity.RESULT_CANCELED);
                        finish();
                    }
                }).setNegativeButton(isEnglish ? ZenroRenPaymentActivity.EN_NOTIFICATION_NO : ZenroRenPaymentActivity.ES_NOTIFICATION_NO, null).show();
    }

    /**
     * The dialog is not modal in code flow: show() returns at once, so each caller returns right
     * after calling this to stop its own processing.
     */
    private void showMessage(Context ctx, String title, String message) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(ctx);
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setPositiveButton(isEnglish ? ZenroRenPaymentActivity.EN_OK : ZenroRenPaymentActivity.ES_OK,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }
        );
        alertDialog.show();
    }

    /**
     * Needs at least one character. Each character must be a letter (any Unicode letter), an
     * apostrophe or an acute accent, optionally followed by spaces. "O'Neil Ruiz" passes; "Ana2"
     * and a leading space fail.
     */
    private boolean isValidName(String s) {
        String patternExp = "([a-zA-Z\\p{L}'\u00b4]\\s*)+";

        return s.matches(patternExp);
    }

    /**
     * Same shape as isValidName, with digits allowed as well. "Visa 2" passes; an empty alias
     * fails.
     */
    private boolean isValidAlphanumeric(String s) {
        String patternExp = "([a-zA-Z0-9\\p{L}'\u00b4]\\s*)+";

        return s.matches(patternExp);
    }

    /**
     * Spaces are stripped first, so the formatted "4111 1111 1111 1111" is checked as 16 digits.
     * Any length other than 16, or a first digit other than 4, fails before the Luhn check runs.
     */
    private boolean isValidCreditCard(String s) {
        String creditCard = s.replace(" ", "").trim();

        if (creditCard.length() != 16 || !creditCard.startsWith("4")) {
            return false;
        }

        int[] digits = new int[creditCard.length()];

        for (int i = 0; i < creditCard.length(); i++) {
            digits[i] = creditCard.charAt(i) - '0';
        }

        return checkLuhn(digits);
    }

    /**
     * Starting from the rightmost digit, every second digit is doubled, and 9 is subtracted when
     * the result exceeds 9. For 4111111111111111, eight undoubled 1s give 8, seven doubled 1s give
     * 14 and the doubled 4 gives 8, for a total of 30, which passes.
     */
    private static boolean checkLuhn(int[] digits) {
        int sum = 0;
        int length = digits.length;

        for (int i = 0; i < length; i++) {
            int digit = digits[length - i - 1];

            if (i % 2 == 1) {
                digit *= 2;
            }

            sum += digit > 9 ? digit - 9 : digit;
        }

        return sum % 10 == 0;
    }

    /**
     * Accepts only "mm/yy" with a month from 1 to 12 and a year from the current year up to
     * MAX_YEAR. The current month is still valid, so in month 6 of year Y "06/yy" passes while
     * "05/yy" fails (yy being Y's last two digits).
     */
    private boolean isValidExpiration(String s) {
        if (s.length() != 5) {
            return false;
        }

        String[] data = s.split("/");

        if (data.length != 2) {
            return false;
        }

        String monthStr = data[0];
        String yearStr = data[1];
        int month = Integer.parseInt(monthStr);
        // Two-digit years are read as 2000 + yy.
        int year = Integer.parseInt(yearStr) + 2000;
        Calendar calendar = Calendar.getInstance();
        int currentMonth = calendar.get(Calendar.MONTH) + 1;
        int currentYear = calendar.get(Calendar.YEAR);

        // Month from 1 to 12
        if (month < 1 || month > 12) {
            return false;
        }

        // Year from this year to MAX_YEAR
        if (year < currentYear || year > ZenroRenPaymentActivity.MAX_YEAR) {
            return false;
        }

        // Validate month/year
        if (year == currentYear && month < currentMonth) {
            return false;
        }

        return true;
    }

    /**
     * Relies on the platform's email pattern for the whole string.
     */
    private boolean isValidEmail(String s) {
        return Patterns.EMAIL_ADDRESS.matcher(s).matches();
    }

    /**
     * The density comes from the system display metrics and the result is truncated. For example,
     * 5 dp at a density of 2.625 gives 13 px.
     */
    public static int dpToPx(Context ctx, int dp) {
        float scale = Resources.getSystem().getDisplayMetrics().density;
        return (int) (dp * scale);
    }

    /**
     * Divides by scaledDensity, which includes the user's font scale, so the sp value reproduces
     * the original pixel size when it is set back.
     */
    public static float pixelsToSp(Context context, float px) {
        float scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
        return px / scaledDensity;
    }

    /**
     * Rounded filled rectangle used behind both panels and both pay buttons; the radius is in
     * pixels.
     */
    private Drawable getRoundRectShape(int radius, int color) {
        GradientDrawable gd = new GradientDrawable();
        gd.setCornerRadius(radius);
        gd.setColor(color);

        return gd;
    }

    /**
     * Deletes one saved alias on the server. deleted becomes true only on HTTP 200, and only on
     * the background thread.
     */
    private class DeleteRegisteredCardAPI extends AsyncTask<CardSummaryToken, Void, String> {
        private boolean deleted;

        public DeleteRegisteredCardAPI() {
            deleted = false;
        }

        public boolean isDeleted() {
            return deleted;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(ZenroRenPaymentActivity.this, null,
                    isEnglish ? ZenroRenPaymentActivity.EN_IS_PROCESSING : ZenroRenPaymentActivity.ES_IS_PROCESSING);
        }

        protected String doInBackground(CardSummaryToken... params) {
            DefaultHttpClient client = new DefaultHttpClient();

            try {
                CardSummaryToken cardSummaryToken = params[0];
                // The alias goes into a URL path segment, so it is URL-encoded. For example, "Mi
                // Visa" becomes "Mi+Visa".
                String encodeAlias = URLEncoder.encode(cardSummaryToken.getAlias(), "UTF-8");
                String encodedURL = String.format("%s/merchant/%s/user/%s/alias/%s",
                        context.getEndPointURL(),
                        context.getMerchantId(),
                        context.getUserTokenId(),
                        encodeAlias);
                HttpDelete delete = new HttpDelete(encodedURL);
                String authorization = String.format("%s:%s", context.getAccessKeyId(), context.getSecretAccess());
                // NO_WRAP keeps the Base64 credentials on one line; a line break inside a header
                // value would corrupt the header.
                String usernamePasswordEncoded = Base64.encodeToString(authorization.getBytes(), Base64.NO_WRAP);
                delete.addHeader("Authorization", String.format("Basic %s", usernamePasswordEncoded));

                HttpResponse httpResponse = client.execute(delete);
                int statusCode = httpResponse.getStatusLine().getStatusCode();

                if (statusCode == 200) {
                    deleted = true;
                    Log.i(TAG, "Borrado!!!");
                }

                // Returns the status code as text, or null when encoding or I/O fails.
                return String.valueOf(statusCode);
            } catch (UnsupportedEncodingException uee) {
                uee.printStackTrace();
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(String text) {
            // Only dismisses the progress dialog and logs the code. The card list was already
            // updated by the caller.
            progressDialog.dismiss();
            Log.i("response", String.valueOf(text));
        }
    }

    /**
     * Sends a payment for a newly entered card and ends the activity with its result.
     */
    private class ProcessPaymentRaw extends AsyncTask<CardTransactionRequest, Void, CardTransactionResponse> {
        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(ZenroRenPaymentActivity.this, null,
                    isEnglish ? ZenroRenPaymentActivity.EN_IS_PROCESSING : ZenroRenPaymentActivity.ES_IS_PROCESSING);
        }

        @Override
        protected CardTransactionResponse doInBackground(CardTransactionRequest... params) {
            CardTransactionResponse transactionResponse = null;
            DefaultHttpClient client = new DefaultHttpClient();
            CardTransactionRequest transactionRequest = params[0];

            try {
                String url = null;

                if (context.getUserTokenId() == null) {
                    // This is the general flow
                    url = String.format("%s/merchant/%s", context.getEndPointURL(), context.getMerchantId());
                } else {
                    // With a userId the card can be remembered as a frequent card
                    if (chkFrequentlyRemindCards.isChecked()) {
                        url = String.format("%s/merchant/%s/user/%s", context.getEndPointURL(), context.getMerchantId(), context.getUserTokenId());
                    } else {
                        // With a userId but without remembering the card, the general flow is used
                        url = String.format("%s/merchant/%s", context.getEndPointURL(), context.getMerchantId());
                    }
                }

                Log.i(TAG, url);

                HttpPost post = new HttpPost(url);
                String authorization = String.format("%s:%s", context.getAccessKeyId(), context.getSecretAccess());
                String usernamePasswordEncoded = Base64.encodeToString(authorization.getBytes(), Base64.NO_WRAP);
                post.addHeader("Authorization", String.format("Basic %s", usernamePasswordEncoded));
                post.addHeader("Content-Type", "application/json");
                String jsonRequest = transactionRequest.toJSON();
                // The request JSON is sent as a UTF-8 body with a JSON content type and basic
                // authentication built from the configuration's access key and secret.
                post.setEntity(new StringEntity(jsonRequest, HTTP.UTF_8));

                HttpResponse httpResponse = client.execute(post);
                int statusCode = httpResponse.getStatusLine().getStatusCode();
                HttpEntity entity = httpResponse.getEntity();
                String responseTxt = EntityUtils.toString(entity, "UTF-8");

                Log.i(TAG, String.valueOf(statusCode));
                Log.i(TAG, responseTxt);

                // The HTTP status is only logged. The outcome comes from the error code that
                // CardTransactionResponse reads from the body.
                if (statusCode == 400) {
                    Log.i(TAG, "Error!!!");
                } else {
                    Log.i(TAG, "Exito!!");
                }

                transactionResponse = new CardTransactionResponse(responseTxt);
                return transactionResponse;
            } catch (UnsupportedEncodingException uee) {
                uee.printStackTrace();
            } catch (IOException ioe) {
                ioe.printStackTrace();
                // An unreachable server is reported like a refused payment, with error code -1.
                transactionResponse = new CardTransactionResponse(-1, ioe.toString());
            }

            return transactionResponse;
        }

        @Override
        protected void onPostExecute(CardTransactionResponse response) {
            progressDialog.dismiss();

            // Populate payment information
            ZenroRenPaymentInfo paymentInfo = new ZenroRenPaymentInfo();
            paymentInfo.setTransactionId(response.getTransactionUUID());
            paymentInfo.setTransactionDate(response.getTransactionDateTime());
            paymentInfo.setPaymentStatus(String.valueOf(response.getErrorCode()));
            paymentInfo.setPaymentDescription(response.getErrorMessage());
            paymentInfo.setFirstName(edtFirstName.getText().toString());
            paymentInfo.setLastName(edtLastName.getText().toString());
            paymentInfo.setEmail(edtEmail.getText().toString());

            // Every extra data entry from the response is logged and passed through to the caller.
            for (String item : response.getData().keySet()) {
                Log.i(TAG, item + " - " + response.getData().get(item));
                paymentInfo.getData().put(item, response.getData().get(item));
            }

            Intent data = new Intent();
            // The result travels under the configuration's key name but holds a
            // ZenroRenPaymentInfo.
            data.putExtra("pe.com.zenroren.lib.ZenroRenConfigurationContext", paymentInfo);

            // Error code 0 is the only success. Any other code returns RESULT_CANCELED, but still
            // with the payment info attached.
            if (response.getErrorCode() == 0) {
                setResult(Activity.RESULT_OK, data);
            } else {
                setResult(Activity.RESULT_CANCELED, data);
            }

            finish();
        }
    }

    /**
     * Pays with a saved card by posting to the user's alias URL. Its result handling matches
     * ProcessPaymentRaw, and the names and email are read from the form fields even though this
     * flow starts from the saved-card panel.
     */
    private class ProcessPaymentTokenAlias extends AsyncTask<CardTransactionRequest, Void, CardTransactionResponse> {
        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(ZenroRenPaymentActivity.this, null,
                    isEnglish ? ZenroRenPaymentActivity.EN_IS_PROCESSING : ZenroRenPaymentActivity.ES_IS_PROCESSING);
        }

        @Override
        protected CardTransactionResponse doInBackground(CardTransactionRequest... params) {
            CardTransactionResponse transactionResponse = null;
            DefaultHttpClient client = new DefaultHttpClient();

            try {
                CardTransactionRequest request = params[0];
                // The alias comes from the adapter's selected card and is encoded the same way as
                // in DeleteRegisteredCardAPI.
                String encodedAliasName = URLEncoder.encode(request.getAliasName(), "UTF-8");
                String url = String.format("%s/merchant/%s/user/%s/alias/%s",
                        context.getEndPointURL(),
                        context.getMerchantId(),
                        context.getUserTokenId(),
                        encodedAliasName);
                HttpPost post = new HttpPost(url);
                String authorization = String.format("%s:%s", context.getAccessKeyId(), context.getSecretAccess());
                String usernamePasswordEncoded = Base64.encodeToString(authorization.getBytes(), Base64.NO_WRAP);
                post.addHeader("Authorization", String.format("Basic %s", usernamePasswordEncoded));
                post.addHeader("Content-Type", "application/json");

                String requestAsJson = request.toJSON();
                post.setEntity(new StringEntity(requestAsJson, HTTP.UTF_8));

                HttpResponse httpResponse = client.execute(post);
                int statusCode = httpResponse.getStatusLine().getStatusCode();
                HttpEntity entity = httpResponse.getEntity();
                String responseTxt = EntityUtils.toString(entity, "UTF-8");

                Log.i(TAG, httpResponse.getStatusLine().getReasonPhrase());
                Log.i(TAG, String.valueOf(statusCode));
                Log.i(TAG, responseTxt);

                // The body is parsed whatever the status code, which is only logged.
                transactionResponse = new CardTransactionResponse(responseTxt);
                return transactionResponse;
            } catch (UnsupportedEncodingException uee) {
                uee.printStackTrace();
            } catch (IOException ioe) {
                ioe.printStackTrace();
                // An unreachable server is reported like a refused payment, with error code -1.
                transactionResponse = new CardTransactionResponse(-1, ioe.toString());
            }

            return transactionResponse;
        }

        @Override
        protected void onPostExecute(CardTransactionResponse response) {
            progressDialog.dismiss();

            // Populate payment information
            ZenroRenPaymentInfo paymentInfo = new ZenroRenPaymentInfo();
            paymentInfo.setTransactionId(response.getTransactionUUID());
            paymentInfo.setTransactionDate(response.getTransactionDateTime());
            paymentInfo.setPaymentStatus(String.valueOf(response.getErrorCode()));
            paymentInfo.setPaymentDescription(response.getErrorMessage());
            paymentInfo.setFirstName(edtFirstName.getText().toString());
            paymentInfo.setLastName(edtLastName.getText().toString());
            paymentInfo.setEmail(edtEmail.getText().toString());

            for (String item : response.getData().keySet()) {
                Log.i(TAG, item + " - " + response.getData().get(item));
                paymentInfo.getData().put(item, response.getData().get(item));
            }

            // Return response
            Intent data = new Intent();
            data.putExtra("pe.com.zenroren.lib.ZenroRenConfigurationContext", paymentInfo);

            if (response.getErrorCode() == 0) {
                setResult(Activity.RESULT_OK, data);
            } else {
                setResult(Activity.RESULT_CANCELED, data);
            }

            finish();
        }
    }

    /**
     * Fetches the user's profile and saved aliases, then chooses which panel to show. It returns
     * the body on HTTP 200, an empty string when the status is not 200 or no user token is set,
     * and null on an I/O failure.
     */
    private class UserInfoExecutorTask extends AsyncTask<Void, Void, String> {
        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(ZenroRenPaymentActivity.this, null,
                    isEnglish ? ZenroRenPaymentActivity.EN_PLEASE_WAIT : ZenroRenPaymentActivity.ES_PLEASE_WAIT);
        }

        @Override
        protected String doInBackground(Void... params) {
            String text = null;
            DefaultHttpClient client = new DefaultHttpClient();

            try {
                // Without a user token no request is made, so the new-card form is shown.
                if (context.getUserTokenId() != null) {
                    String url = String.format("%s/merchant/%s/user/%s", context.getEndPointURL(), context.getMerchantId(), context.getUserTokenId());

                    Log.d(TAG, url);

                    HttpGet get = new HttpGet(url);
                    String authorization = String.format("%s:%s", context.getAccessKeyId(), context.getSecretAccess());
                    String usernamePasswordEncoded = Base64.encodeToString(authorization.getBytes(), Base64.NO_WRAP);
                    get.addHeader("Authorization", String.format("Basic %s", usernamePasswordEncoded));

                    HttpResponse httpResponse = client.execute(get);

                    Log.d(TAG, httpResponse.getStatusLine().getReasonPhrase());

                    int statusCode = httpResponse.getStatusLine().getStatusCode();

                    if (statusCode == 200) {
                        HttpEntity entity = httpResponse.getEntity();
                        text = EntityUtils.toString(entity, "UTF-8");
                    } else {
                        text = "";
                    }
                } else {
                    // Without userId we can't find the user
                    text = "";
                }

                return text;
            } catch (UnsupportedEncodingException uee) {
                uee.printStackTrace();
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(String text) {
            progressDialog.dismiss();

            // Both null and empty skip parsing, so userInfo keeps whatever aliases it already had
            // and the form panel is chosen below.
            if (text != null && text.length() > 0) {
                try {
                    // The four user fields and aliasList are required. A missing one throws
                    // JSONException, which is only logged, so setAliases is skipped and the
                    // panel choice below uses whatever getAliases already returns.
                    JSONObject obj = new JSONObject(text);
                    userInfo.setUserTokenId(obj.getString("userTokenId"));
                    userInfo.setFirstName(obj.getString("firstName"));
                    userInfo.setLastName(obj.getString("lastName"));
                    userInfo.setEmail(obj.getString("email"));

                    JSONObject jsonAliases = obj.getJSONObject("aliasList");
                    ArrayList<CardSummaryToken> arrCards = new ArrayList<CardSummaryToken>();

                    // aliasList is an object whose values describe each card. The keys are only
                    // used to reach the values, and the list follows the JSON object's key
                    // iteration order.
                    for (Iterator<String> iterator = jsonAliases.keys(); iterator.hasNext(); ) {
                        String key = iterator.next();
                        JSONObject jsonAlias = jsonAliases.getJSONObject(key);
                        CardSummaryToken cardInfo = new CardSummaryToken();
                        cardInfo.setAlias(jsonAlias.getString("aliasName"));
                        cardInfo.setLast4Digits(jsonAlias.getString("last4Digits"));
                        cardInfo.setCardTokenId(jsonAlias.getString("aliasId"));
                        cardInfo.setRequestCVV2Active(jsonAlias.getBoolean("requestCVV2Active"));
                        arrCards.add(cardInfo);
                    }

                    userInfo.setAliases(arrCards);
                } catch (JSONException ex) {
                    Log.e(TAG, ex.getMessage());

                    ex.printStackTrace();
                }
            }

            // No aliases shows the new-card form. Otherwise the list panel is shown with a new
            // adapter wired to delete and select callbacks.
            if (userInfo.getAliases() == null || userInfo.getAliases().size() == 0) {
                paymentListLayout.setVisibility(View.GONE);
                addPaymentLayout.setVisibility(View.VISIBLE);
            } else {
                paymentListLayout.setVisibility(View.VISIBLE);
                addPaymentLayout.setVisibility(View.GONE);
                adapter = new CardListAdapter();
                adapter.setCardListItemListener(new CardListAdapter.CardListItemListener() {
                    @Override
                    public void cardItemDelete(final CardSummaryToken cardInfo) {
                        new AlertDialog.Builder(ZenroRenPaymentActivity.this)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setTitle(isEnglish ? ZenroRenPaymentActivity.EN_NOTIFICATION_TITLE_DELETE_CARD : ZenroRenPaymentActivity.ES_NOTIFICATION_TITLE_DELETE_CARD)
                                .setMessage(isEnglish ? ZenroRenPaymentActivity.EN_NOTIFICATION_CONFIRM_DELETE : ZenroRenPaymentActivity.ES_NOTIFICATION_CONFIRM_DELETE)
                                .setPositiveButton(isEnglish ? ZenroRenPaymentActivity.EN_NOTIFICATION_YES : ZenroRenPaymentActivity.ES_NOTIFICATION_YES, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The delete request runs in the background, while the
                                        // card is removed from the local list right away without
                                        // waiting for the server reply.
                                        DeleteRegisteredCardAPI drca = new DeleteRegisteredCardAPI();
                                        drca.execute(cardInfo);
                                        drca.isDeleted();

                                        Log.i(TAG, "Deleting " + cardInfo.getAlias());
                                        ArrayList<CardSummaryToken> arrCards = userInfo.getAliases();
                                        arrCards.remove(cardInfo);
                                        adapter.setList(arrCards);
                                        // Clearing the selection makes btnPay2 ask for a card
                                        // again, and hiding CVV2 matches having no card selected.
                                        adapter.setSelectedPosition(ListView.INVALID_POSITION);
                                        adapter.notifyDataSetChanged();
                                        edtCVV2.setVisibility(View.INVISIBLE);

                                        // Freeing a slot below context.getMaxCardsPerToken()
                                        // brings back the "use different card" row.
                                        if (adapter.getCount() < context.getMaxCardsPerToken()) {
                                            newCardLayout.setVisibility(View.VISIBLE);
                                        }
                                    }
                                }).setNegativeButton(isEnglish ? ZenroRenPaymentActivity.EN_NOTIFICATION_NO : ZenroRenPaymentActivity.ES_NOTIFICATION_NO, null).show();
                    }

                    @Override
                    public void cardItemSelected(CardSummaryToken cardInfo) {
                        // CVV2 text is cleared on every selection, so a code typed for one card is
                        // never sent with another.
                        if (cardInfo.isRequestCVV2Active()) {
                            edtCVV2.setText("");
                            edtCVV2.setVisibility(View.VISIBLE);
                        } else {
                            edtCVV2.setText("");
                            edtCVV2.setVisibility(View.INVISIBLE);
                            // Closes the keyboard when the CVV2 field disappears while it has
                            // input focus.
                            InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(edtCVV2.getWindowToken(), 0);
                        }
                    }
                });
                adapter.setList(userInfo.getAliases());

                // For example, with a maximum of 3 and 3 saved cards, the new-card row is hidden.
                if (adapter.getCount() >= context.getMaxCardsPerToken()) {
                    newCardLayout.setVisibility(View.GONE);
                }

                lvPayment.setAdapter(adapter);
            }
        }
    }
}
