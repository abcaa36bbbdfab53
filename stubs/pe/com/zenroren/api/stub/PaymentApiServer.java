/*
 * Stand-in for the payment API server, which can't be had here: a small working replacement on
 * loopback, built on the JDK's own HTTP server. It keeps users, their saved cards and the payments
 * in memory and answers the requests that ZenroRenPaymentActivity sends:
 *   POST   /merchant/{m}                          a payment with the card in the body
 *   POST   /merchant/{m}/user/{u}                 the same; with createAlias the card is saved
 *   POST   /merchant/{m}/user/{u}/alias/{alias}   a payment with a saved card
 *   GET    /merchant/{m}/user/{u}                 the user and their saved cards
 *   DELETE /merchant/{m}/user/{u}/alias/{alias}   removes a saved card
 * Every request needs Basic auth with the access key and secret given at start, else 401.
 */
package pe.com.zenroren.api.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentApiServer {

    public static final int ERROR_INVALID_CARD = 1;
    public static final int ERROR_INVALID_AMOUNT = 2;
    public static final int ERROR_UNKNOWN_ALIAS = 3;
    public static final int ERROR_CVV2_REQUIRED = 4;
    public static final int ERROR_INVALID_REQUEST = 5;

    /** A user of one merchant, with their saved cards by alias name. */
    private static class User {
        String userTokenId;
        String firstName;
        String lastName;
        String email;
        Map<String, SavedCard> cards = new LinkedHashMap<>();
    }

    private static class SavedCard {
        String aliasId = UUID.randomUUID().toString();
        String aliasName;
        String last4Digits;
        boolean requestCVV2Active;
    }

    private static final Pattern PATH = Pattern.compile("/merchant/([^/]+)(/user/([^/]+)(/alias/([^/]+))?)?");

    private final HttpServer server;
    private final String authorization;
    private final Map<String, User> users = new HashMap<>();
    private final List<JSONObject> payments = new ArrayList<>();
    private boolean requestCVV2ForNewCards;

    /**
     * Starts the server on a free port of the loopback address.
     */
    public PaymentApiServer(String accessKeyId, String secretAccess) throws IOException {
        authorization = "Basic " + Base64.getEncoder().encodeToString(
                (accessKeyId + ":" + secretAccess).getBytes(StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The configuration's endPointURL for this server. */
    public String getEndPointURL() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Whether cards saved from now on ask for their CVV2 when paid with. */
    public synchronized void setRequestCVV2ForNewCards(boolean requestCVV2ForNewCards) {
        this.requestCVV2ForNewCards = requestCVV2ForNewCards;
    }

    /** The body of every payment request received, approved or not, in order. */
    public synchronized List<JSONObject> getPayments() {
        return new ArrayList<>(payments);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status;
        String body;

        try {
            if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                status = 401;
                body = error(ERROR_INVALID_REQUEST, "Unauthorized").toString();
            } else {
                String requestBody = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                Object[] answer = route(exchange.getRequestMethod(), exchange.getRequestURI().getRawPath(), requestBody);
                status = (Integer) answer[0];
                body = answer[1].toString();
            }
        } catch (JSONException e) {
            status = 400;
            body = "{\"errorCode\":" + ERROR_INVALID_REQUEST + ",\"errorMessage\":" + JSONObject.quote(e.getMessage()) + "}";
        }

        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);

        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * Answers one request. The user and alias in the path are form-encoded.
     */
    private synchronized Object[] route(String method, String rawPath, String body) throws JSONException {
        Matcher matcher = PATH.matcher(rawPath);

        if (!matcher.matches()) {
            return new Object[]{404, error(ERROR_INVALID_REQUEST, "Not found")};
        }

        String userTokenId = matcher.group(3) == null ? null : URLDecoder.decode(matcher.group(3), StandardCharsets.UTF_8);
        String userKey = userTokenId == null ? null : matcher.group(1) + "/" + userTokenId;
        User user = userKey == null ? null : users.get(userKey);
        String alias = matcher.group(5) == null ? null : URLDecoder.decode(matcher.group(5), StandardCharsets.UTF_8);

        switch (method) {
            case "GET":
                if (alias == null && user != null) {
                    return new Object[]{200, userJson(user)};
                }
                return new Object[]{404, error(ERROR_INVALID_REQUEST, "Unknown user")};
            case "DELETE":
                if (alias != null && user != null && user.cards.remove(alias) != null) {
                    return new Object[]{200, new JSONObject().put("deleted", alias)};
                }
                return new Object[]{404, error(ERROR_UNKNOWN_ALIAS, "Unknown alias")};
            case "POST":
                JSONObject request = new JSONObject(body);
                payments.add(request);
                JSONObject answer = alias == null ? payWithCard(request, userKey, userTokenId) : payWithAlias(request, user, alias);
                return new Object[]{answer.getInt("errorCode") == 0 ? 200 : 400, answer};
            default:
                return new Object[]{405, error(ERROR_INVALID_REQUEST, "Method not allowed")};
        }
    }

    private JSONObject payWithCard(JSONObject request, String userKey, String userTokenId) throws JSONException {
        String cardNumber = request.optString("cardNumber");

        if (!isSoundCard(cardNumber, request.optInt("expirationMonth"), request.optInt("expirationYear"), request.optInt("cvv2Code", -1))) {
            return error(ERROR_INVALID_CARD, "Invalid card");
        }

        String aliasName = userKey != null && request.optBoolean("createAlias") ? request.getString("aliasName") : null;
        String last4Digits = cardNumber.substring(cardNumber.length() - 4);
        JSONObject answer = pay(request, last4Digits);

        if (answer.getInt("errorCode") == 0 && aliasName != null) {
            User user = users.get(userKey);

            if (user == null) {
                user = new User();
                user.userTokenId = userTokenId;
                user.firstName = request.optString("firstName");
                user.lastName = request.optString("lastName");
                user.email = request.optString("email");
                users.put(userKey, user);
            }

            SavedCard card = new SavedCard();
            card.aliasName = aliasName;
            card.last4Digits = last4Digits;
            card.requestCVV2Active = requestCVV2ForNewCards;
            user.cards.put(aliasName, card);
            answer.getJSONObject("data").put("aliasName", aliasName);
        }

        return answer;
    }

    private JSONObject payWithAlias(JSONObject request, User user, String alias) throws JSONException {
        SavedCard card = user == null ? null : user.cards.get(alias);

        if (card == null) {
            return error(ERROR_UNKNOWN_ALIAS, "Unknown alias " + alias);
        }

        if (card.requestCVV2Active && request.optInt("cvv2Code", -1) < 0) {
            return error(ERROR_CVV2_REQUIRED, "CVV2 required");
        }

        JSONObject answer = pay(request, card.last4Digits);
        answer.getJSONObject("data").put("aliasName", alias);
        return answer;
    }

    /** Approves a positive amount and tells what was paid. */
    private JSONObject pay(JSONObject request, String last4Digits) throws JSONException {
        double amount = request.optDouble("amount", 0);

        if (!(amount > 0)) {
            return error(ERROR_INVALID_AMOUNT, "Invalid amount");
        }

        JSONObject data = new JSONObject()
                .put("purchaseNumber", request.optString("purchaseNumber"))
                .put("amount", String.format(Locale.US, "%.2f", amount))
                .put("currencyId", String.valueOf(request.optInt("currencyId")))
                .put("last4Digits", last4Digits);

        return new JSONObject()
                .put("errorCode", 0)
                .put("errorMessage", "Approved")
                .put("transactionUUID", UUID.randomUUID().toString())
                .put("transactionDateTime", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(new Date()))
                .put("data", data);
    }

    /** Digits that pass the Luhn check, an expiry not yet past and a CVV2 of up to three digits. */
    private static boolean isSoundCard(String number, int month, int year, int cvv2Code) {
        if (!number.matches("[0-9]{13,19}") || month < 1 || month > 12 || cvv2Code < 0 || cvv2Code > 999) {
            return false;
        }

        Calendar now = Calendar.getInstance();

        if (year * 12 + month < now.get(Calendar.YEAR) * 12 + now.get(Calendar.MONTH) + 1) {
            return false;
        }

        int sum = 0;

        for (int i = 0; i < number.length(); i++) {
            int digit = number.charAt(number.length() - 1 - i) - '0';
            sum += i % 2 == 0 ? digit : (digit * 2) % 10 + digit * 2 / 10;
        }

        return sum % 10 == 0;
    }

    private static JSONObject userJson(User user) throws JSONException {
        JSONObject aliasList = new JSONObject();

        for (SavedCard card : user.cards.values()) {
            aliasList.put(card.aliasId, new JSONObject()
                    .put("aliasName", card.aliasName)
                    .put("last4Digits", card.last4Digits)
                    .put("aliasId", card.aliasId)
                    .put("requestCVV2Active", card.requestCVV2Active));
        }

        return new JSONObject()
                .put("userTokenId", user.userTokenId)
                .put("firstName", user.firstName)
                .put("lastName", user.lastName)
                .put("email", user.email)
                .put("aliasList", aliasList);
    }

    private static JSONObject error(int errorCode, String errorMessage) throws JSONException {
        return new JSONObject().put("errorCode", errorCode).put("errorMessage", errorMessage).put("data", new JSONObject());
    }
}
