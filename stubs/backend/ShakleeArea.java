/*
 * Part of the back-end STAND-IN (see BackendServer): the messages of this app's own enrolment and
 * my order screens (networkbuilder.shaklee), and a plain card gateway at /cybersource for their
 * CyberSource client (the app setting CyberSourceURL points at it).
 * Products, stock, PV/UV and prices are those of the account's Products and Prices feeds, postal
 * codes and cities those of its ZIP feed (stubs/backend/data/feeds); GST, shipping, the specials
 * and the NIN of the existing members come from data/shaklee.json. Orders are priced from that
 * data, an enrolment or order is paid only by a sale the gateway captured for its total, and
 * enrollees, orders, card profiles and sales are kept in memory.
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class ShakleeArea implements Area {

    /** Path of the card gateway (the settings' CyberSourceURL). */
    public static final String CYBERSOURCE_PATH = "/cybersource";

    private static final Map<BackendServer, ShakleeArea> AREAS =
            Collections.synchronizedMap(new WeakHashMap<BackendServer, ShakleeArea>());
    /** The app reads some messages with org.json getString, which needs a null Message to be present. */
    private static final Gson NULLS = new GsonBuilder().serializeNulls().create();

    private File dataDir;
    private JsonObject data;
    private final Map<String, JsonObject> enrollees = new LinkedHashMap<>();
    private final Map<String, JsonObject> orders = new LinkedHashMap<>();
    private final Map<String, JsonObject> profiles = new HashMap<>();
    private final Map<String, JsonObject> sales = new HashMap<>();
    private int lastId = 200000;

    /** The area registered with this server. */
    public static ShakleeArea of(BackendServer server) {
        return AREAS.get(server);
    }

    @Override
    public void register(BackendServer server) {
        dataDir = server.getDataDir();
        File file = new File(dataDir, "shaklee.json");
        data = read(file.exists() ? file : new File("stubs/backend/data/shaklee.json"));
        AREAS.put(server, this);
        MessagingArea messaging = MessagingArea.of(server);
        messaging.type("ValidateEnrollee", this::validateEnrollee);
        messaging.type("GetSpecials", this::getSpecials);
        messaging.type("Enroll", this::enroll);
        messaging.type("OrderPlacement", this::orderPlacement);
        server.http().createContext(CYBERSOURCE_PATH, this::cyberSource);
    }

    /** Enrollees (EnrolleeID, Status Pending or Active, the Consultant sent) and orders (OrderID, Status Placed or Paid), by id. */
    public synchronized List<JsonObject> enrollees() {
        return new ArrayList<>(enrollees.values());
    }

    public synchronized List<JsonObject> orders() {
        return new ArrayList<>(orders.values());
    }

    // ---- messages ----

    /** {Consultant} → {ResponseStatus{ErrorCode "" when the enrollee may enrol, else "1" and Message}}. */
    synchronized Object validateEnrollee(MessagingArea.Message message) {
        List<String> problems = consultantProblems(object(message.json(), "Consultant"), message);
        JsonObject status = status(problems);
        if (problems.isEmpty()) {
            status.addProperty("ErrorCode", "");
        }
        JsonObject reply = new JsonObject();
        reply.add("ResponseStatus", status);
        return NULLS.toJson(reply);
    }

    /**
     * {InitialOrder{PriceType, ShippingAddress, OrderItems, Specials}} → {InitialOrder{OrderItems,
     * OrderTotal, Specials (the one asked for, at the server's prices), ResponseStatus}}; the
     * status has an ErrorCode only when the order must change.
     */
    synchronized Object calculateEnroll(MessagingArea.Message message) {
        Priced priced = new Priced(message, object(message.json(), "InitialOrder"));
        JsonObject section = priced.section();
        section.add("OrderItems", priced.items);
        section.add("Specials", priced.specials);
        JsonObject reply = new JsonObject();
        reply.add("InitialOrder", section);
        return NULLS.toJson(reply);
    }

    /** {Orders:[order]} → {Orders:[{OrderType, Specials}], ResponseStatus}: the specials each order's subtotal reaches. */
    synchronized Object getSpecials(MessagingArea.Message message) {
        JsonArray orders = new JsonArray();
        for (JsonElement element : array(message.json(), "Orders")) {
            JsonObject order = element.getAsJsonObject();
            Priced priced = new Priced(message, order);
            JsonArray specials = new JsonArray();
            for (JsonElement special : data.getAsJsonArray("specials")) {
                if (priced.subtotal >= special.getAsJsonObject().get("MinSubtotal").getAsDouble()) {
                    specials.add(priced.special(special.getAsJsonObject()));
                }
            }
            JsonObject reply = new JsonObject();
            reply.addProperty("OrderType", text(order, "OrderType"));
            reply.add("Specials", specials);
            orders.add(reply);
        }
        JsonObject reply = new JsonObject();
        reply.add("Orders", orders);
        reply.add("ResponseStatus", status(Collections.<String>emptyList()));
        return NULLS.toJson(reply);
    }

    /**
     * The enrolment before its payment: {Consultant, InitialOrder} → {Consultant{EnrolleeID,
     * ResponseStatus}, InitialOrder{OrderID, ResponseStatus}}. When both are right the enrollee is
     * kept as Pending and its initial order as Placed.
     */
    synchronized Object enroll(MessagingArea.Message message) {
        JsonObject request = message.json();
        JsonObject consultant = object(request, "Consultant");
        List<String> consultantProblems = consultantProblems(consultant, message);
        if (text(consultant, "Signature").isEmpty()) {
            consultantProblems.add("The enrollee's signature is required");
        }
        JsonObject initial = object(request, "InitialOrder");
        Priced priced = new Priced(message, initial);
        if (priced.items.size() == 0) {
            priced.problems.add("The initial order has no products");
        }
        JsonObject consultantReply = new JsonObject();
        JsonObject initialReply = new JsonObject();
        if (consultantProblems.isEmpty() && priced.problems.isEmpty()) {
            String enrolleeId = String.valueOf(++lastId);
            JsonObject enrollee = new JsonObject();
            enrollee.addProperty("EnrolleeID", enrolleeId);
            enrollee.addProperty("Status", "Pending");
            enrollee.add("Consultant", consultant);
            enrollees.put(enrolleeId, enrollee);
            consultantReply.addProperty("EnrolleeID", enrolleeId);
            initialReply.addProperty("OrderID", keep(enrolleeId, initial, priced));
        }
        consultantReply.add("ResponseStatus", status(consultantProblems));
        initialReply.add("ResponseStatus", status(priced.problems));
        JsonObject reply = new JsonObject();
        reply.add("Consultant", consultantReply);
        reply.add("InitialOrder", initialReply);
        return NULLS.toJson(reply);
    }

    /**
     * {Consultant{EnrolleeID}, Payment{OrderID, Cards}} → {Consultant, InitialOrder, Payment} with
     * their ResponseStatus: a pending enrollee whose initial order the gateway charged becomes
     * Active and the order Paid.
     */
    synchronized Object submitEnroll(MessagingArea.Message message) {
        JsonObject request = message.json();
        JsonObject enrollee = enrollees.get(text(object(request, "Consultant"), "EnrolleeID"));
        List<String> consultantProblems = new ArrayList<>();
        if (enrollee == null || !"Pending".equals(text(enrollee, "Status"))) {
            consultantProblems.add("No enrolment waits for its payment under this enrollee");
        }
        JsonObject payment = object(request, "Payment");
        List<String> paymentProblems = paymentProblems(payment);
        if (consultantProblems.isEmpty() && paymentProblems.isEmpty()) {
            enrollee.addProperty("Status", "Active");
            orders.get(text(payment, "OrderID")).addProperty("Status", "Paid");
        }
        JsonObject reply = new JsonObject();
        reply.add("Consultant", section(consultantProblems));
        reply.add("InitialOrder", section(Collections.<String>emptyList()));
        reply.add("Payment", section(paymentProblems));
        return NULLS.toJson(reply);
    }

    /** {Order{PriceType, ShippingAddress, OrderItems}} → {Order{OrderItems, OrderTotal, ResponseStatus}}. */
    synchronized Object calculateOrder(MessagingArea.Message message) {
        Priced priced = new Priced(message, object(message.json(), "Order"));
        JsonObject section = priced.section();
        section.add("OrderItems", priced.items);
        JsonObject reply = new JsonObject();
        reply.add("Order", section);
        return NULLS.toJson(reply);
    }

    /**
     * The order before its payment: {Order{CorporateID, PriceType, ShippingAddress,
     * BillingAddress, OrderItems}} → {Order{OrderID, ResponseStatus}}; quantities above the stock
     * are back-ordered. A right order is kept as Placed.
     */
    synchronized Object orderPlacement(MessagingArea.Message message) {
        JsonObject order = object(message.json(), "Order");
        Priced priced = new Priced(message, order);
        if (priced.items.size() == 0) {
            priced.problems.add("The order has no products");
        }
        addIfAny(priced.problems, addressProblem(message, object(order, "ShippingAddress")));
        JsonObject section = new JsonObject();
        if (priced.problems.isEmpty()) {
            String memberId = text(order, "CorporateID").isEmpty() ? message.session.subscriber.memberId
                    : text(order, "CorporateID");
            section.addProperty("OrderID", keep(memberId, order, priced));
        }
        section.add("ResponseStatus", status(priced.problems));
        JsonObject reply = new JsonObject();
        reply.add("Order", section);
        return NULLS.toJson(reply);
    }

    /** {Order, Payment{OrderID, Cards}} → {InitialOrder, Payment} with their ResponseStatus: a placed order the gateway charged becomes Paid. */
    synchronized Object submitOrder(MessagingArea.Message message) {
        JsonObject payment = object(message.json(), "Payment");
        List<String> paymentProblems = paymentProblems(payment);
        if (paymentProblems.isEmpty()) {
            orders.get(text(payment, "OrderID")).addProperty("Status", "Paid");
        }
        JsonObject reply = new JsonObject();
        reply.add("InitialOrder", section(Collections.<String>emptyList()));
        reply.add("Payment", section(paymentProblems));
        return NULLS.toJson(reply);
    }

    // ---- card gateway ----

    /**
     * The CyberSource client's form-encoded calls: a profile for a card that passes the Luhn check
     * and is not expired (reason 231 or 202 otherwise), and a sale against a known profile (reason
     * 102 otherwise); accepted calls answer reason code 100, refused ones decision REJECT.
     */
    private void cyberSource(HttpExchange exchange) throws IOException {
        Map<String, String> request = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        Map<String, String> reply = new LinkedHashMap<>();
        synchronized (this) {
            String requestId = String.valueOf(System.currentTimeMillis()) + (++lastId);
            reply.put("requestID", requestId);
            reply.put("requestToken", "TOKEN-" + requestId);
            String reason;
            if (!text(data, "merchantId").equals(request.get("merchantID"))) {
                reason = "102";
            } else if ("true".equals(request.get("paySubscriptionCreateService_run"))) {
                // A card gets a profile here when it passes the Luhn check and has a month not yet
                // past; nothing else is checked. The real CyberSource service sends the card to a
                // processor, which can still decline a card that passes both checks.
                reason = cardReason(request.get("card_accountNumber"), request.get("card_expirationMonth"),
                        request.get("card_expirationYear"));
                if (reason.equals("100")) {
                    String subscriptionId = "SUB-" + requestId;
                    JsonObject profile = new JsonObject();
                    for (String key : new String[] {"card_accountNumber", "card_expirationMonth", "card_expirationYear",
                            "card_cardType", "billTo_firstName", "billTo_lastName", "merchantReferenceCode"}) {
                        profile.addProperty(key, request.get(key));
                    }
                    profiles.put(subscriptionId, profile);
                    reply.put("subscriptionID", subscriptionId);
                }
            } else if ("true".equals(request.get("ccAuthService_run"))) {
                // A call with only ccAuthService set is kept here as a sale, and the payment
                // checks accept that sale. In the real CyberSource service, that call only
                // authorizes the amount; the capture comes from ccCaptureService.
                JsonObject profile = profiles.get(request.get("recurringSubscriptionInfo_subscriptionID"));
                reason = profile == null ? "102" : cardReason(text(profile, "card_accountNumber"),
                        text(profile, "card_expirationMonth"), text(profile, "card_expirationYear"));
                if (reason.equals("100")) {
                    JsonObject sale = new JsonObject();
                    sale.addProperty("merchantReferenceCode", request.get("merchantReferenceCode"));
                    sale.addProperty("amount", request.get("purchaseTotals_grandTotalAmount"));
                    sale.addProperty("subscriptionID", request.get("recurringSubscriptionInfo_subscriptionID"));
                    sales.put(requestId, sale);
                    reply.put("authorizationCode", String.valueOf(lastId % 1000000));
                    reply.put("authReplyAuthorizedDateTime", Instant.now().toString());
                    reply.put("reconciliationID", "REC-" + requestId);
                }
            } else {
                reason = "101";
            }
            reply.put("decision", reason.equals("100") ? "ACCEPT" : "REJECT");
            reply.put("reasonCode", reason);
        }
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> entry : reply.entrySet()) {
            body.append(body.length() == 0 ? "" : "&").append(entry.getKey()).append('=')
                    .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** "100" for a number that passes the Luhn check with a month not yet past, "231" for a bad number, "202" when expired. */
    static String cardReason(String number, String month, String year) {
        if (!NetworkBuilderArea.passesLuhn(number)) {
            return "231";
        }
        try {
            int y = Integer.parseInt(year);
            YearMonth expiry = YearMonth.of(y < 100 ? 2000 + y : y, Integer.parseInt(month));
            return expiry.isBefore(YearMonth.now()) ? "202" : "100";
        } catch (RuntimeException e) {
            return "202";
        }
    }

    // ---- rules ----

    /** An order priced from the feeds: its items, the special it asks for, and its OrderTotal with GST and shipping. */
    private class Priced {
        final JsonArray items = new JsonArray();
        final JsonArray specials = new JsonArray();
        final JsonObject total = new JsonObject();
        final List<String> problems = new ArrayList<>();
        /** Quantities above the stock: the order must change before it is priced again, or they are back-ordered. */
        final List<String> shortages = new ArrayList<>();
        final String priceType;
        final Map<String, Map<String, String>> products;
        final Map<String, Map<String, String>> prices;
        double subtotal;

        Priced(MessagingArea.Message message, JsonObject order) {
            String account = message.session.subscriber.account;
            products = table(account + "_Products", "sku");
            prices = table(account + "_Prices", null);
            priceType = text(order, "PriceType").isEmpty() ? "Promoter" : text(order, "PriceType");
            double rate = data.get("gstPercent").getAsDouble() / 100, pv = 0, uv = 0, tax = 0;
            for (JsonElement element : array(order, "OrderItems")) {
                JsonObject item = element.getAsJsonObject();
                int qty = item.has("Qty") ? item.get("Qty").getAsInt() : 0;
                Map<String, String> product = products.get(text(item, "Sku"));
                Double price = price(text(item, "Sku"));
                if (qty <= 0) {
                    continue;
                }
                if (product == null || price == null) {
                    problems.add("Product " + text(item, "Sku") + " has no " + priceType + " price");
                    continue;
                }
                int stock = number(product.get("inventoryLevel")).intValue();
                JsonObject line = line(product, price, rate);
                line.addProperty("Qty", qty);
                line.addProperty("AvailQty", Math.min(qty, stock));
                line.addProperty("BkOdrQty", Math.max(0, qty - stock));
                if (qty > stock) {
                    shortages.add(text(line, "Description") + ": only " + stock + " in stock");
                }
                items.add(line);
                subtotal += price * qty;
                tax += round(price * rate) * qty;
                pv += line.get("PV").getAsDouble() * qty;
                uv += line.get("UV").getAsDouble() * qty;
            }
            // The order carries at most one special, of one product; it must be one the subtotal reaches.
            for (JsonElement asked : array(order, "Specials")) {
                for (JsonElement askedProduct : array(asked.getAsJsonObject(), "Products")) {
                    JsonObject special = offer(text(askedProduct.getAsJsonObject(), "Sku"));
                    if (special == null) {
                        problems.add("The special " + text(askedProduct.getAsJsonObject(), "Sku") + " is not offered for this order");
                        continue;
                    }
                    JsonObject priced = special(special);
                    JsonObject product = array(priced, "Products").get(0).getAsJsonObject();
                    specials.add(priced);
                    tax += product.get("Tax").getAsDouble();
                    pv += product.get("PV").getAsDouble();
                    uv += product.get("UV").getAsDouble();
                    subtotal += product.get("PromoPrice").getAsDouble();
                }
            }
            double shipping = items.size() > 0 ? data.get("shippingCost").getAsDouble() : 0;
            double shippingTax = round(shipping * rate);
            total.addProperty("SubtotalAmount", round(subtotal));
            total.addProperty("SalesTaxableAmount", round(subtotal));
            total.addProperty("Adjustment", 0);
            total.addProperty("ShippingCost", shipping);
            total.addProperty("TaxPercent", rate * 100);
            total.addProperty("TaxAmount", round(tax));
            total.addProperty("TaxCode", text(data, "taxCode"));
            total.addProperty("ShipTaxPercent", rate * 100);
            total.addProperty("ShippingTax", shippingTax);
            total.addProperty("ShipTaxCode", text(data, "taxCode"));
            total.addProperty("TotalAmount", round(subtotal + tax + shipping + shippingTax));
            total.addProperty("TotalPV", pv);
            total.addProperty("TotalUV", uv);
        }

        /** The offer of the data whose product is this SKU and whose minimum this order's items reach. */
        JsonObject offer(String sku) {
            double itemsSubtotal = 0;
            for (JsonElement item : items) {
                itemsSubtotal += item.getAsJsonObject().get("Price").getAsDouble() * item.getAsJsonObject().get("Qty").getAsInt();
            }
            for (JsonElement special : data.getAsJsonArray("specials")) {
                JsonObject offer = special.getAsJsonObject();
                if (text(offer, "Sku").equals(sku) && itemsSubtotal >= offer.get("MinSubtotal").getAsDouble()) {
                    return offer;
                }
            }
            return null;
        }

        /** A special of the data as the app reads it: {PromotionId, Description, Type, Products:[one product at its promotion price]}. */
        JsonObject special(JsonObject offer) {
            Map<String, String> product = products.get(text(offer, "Sku"));
            Double price = price(text(offer, "Sku"));
            double rate = data.get("gstPercent").getAsDouble() / 100;
            JsonObject line = line(product, price == null ? 0 : price, rate);
            double promoPrice = offer.get("PromoPrice").getAsDouble();
            line.addProperty("Qty", 1);
            line.addProperty("PromoPrice", promoPrice);
            line.addProperty("PromoItemId", text(offer, "PromoItemId"));
            line.addProperty("Tax", round(promoPrice * rate));
            JsonObject special = new JsonObject();
            special.addProperty("PromotionId", text(offer, "PromotionId"));
            special.addProperty("Description", text(offer, "Description"));
            special.addProperty("Type", text(offer, "Type"));
            JsonArray products = new JsonArray();
            products.add(line);
            special.add("Products", products);
            return special;
        }

        JsonObject line(Map<String, String> product, double price, double rate) {
            JsonObject line = new JsonObject();
            line.addProperty("Sku", product.get("sku"));
            line.addProperty("Description", product.get("name"));
            line.addProperty("Price", price);
            line.addProperty("PV", number(product.get("custom3")));
            line.addProperty("UV", number(product.get("custom2")));
            line.addProperty("Tax", round(price * rate));
            line.addProperty("TaxCode", text(data, "taxCode"));
            return line;
        }

        Double price(String sku) {
            for (Map<String, String> row : prices.values()) {
                if (sku.equals(row.get("sku")) && priceType.equals(row.get("priceList"))) {
                    return number(row.get("ammount")).doubleValue();
                }
            }
            return null;
        }

        JsonObject section() {
            JsonObject section = new JsonObject();
            section.add("OrderTotal", total);
            List<String> all = new ArrayList<>(problems);
            all.addAll(shortages);
            section.add("ResponseStatus", status(all));
            return section;
        }
    }

    private List<String> consultantProblems(JsonObject consultant, MessagingArea.Message message) {
        List<String> problems = new ArrayList<>();
        String nin = text(consultant, "NIN").isEmpty() ? text(consultant, "NIN2") : text(consultant, "NIN");
        if (nin.isEmpty()) {
            problems.add("The NIN or the OIN is required");
        }
        List<JsonObject> members = new ArrayList<>();
        for (JsonElement member : data.getAsJsonArray("members")) {
            members.add(member.getAsJsonObject());
        }
        for (JsonObject enrollee : enrollees.values()) {
            members.add(object(enrollee, "Consultant"));
        }
        for (JsonObject member : members) {
            if (!nin.isEmpty() && (nin.equals(text(member, "NIN")) || nin.equals(text(member, "NIN2")))) {
                problems.add("A member with the NIN or OIN " + nin + " is already enrolled");
            } else if (!text(consultant, "Email").isEmpty() && text(consultant, "Email").equalsIgnoreCase(text(member, "Email"))) {
                problems.add("The e-mail " + text(consultant, "Email") + " is already in use");
            }
        }
        for (String key : new String[] {"BillAddress", "MailAddress", "ShipAddress"}) {
            addIfAny(problems, addressProblem(message, object(consultant, key)));
        }
        return problems;
    }

    /** Null for an address with a street whose postal code is one of the ZIP feed's codes of its city; else the reason. */
    private String addressProblem(MessagingArea.Message message, JsonObject address) {
        if (text(address, "Address1").trim().isEmpty()) {
            return "The street address is required";
        }
        for (Map<String, String> zip : table(message.session.subscriber.account + "_ZIP", null).values()) {
            if (zip.get("Postal_Code").equals(text(address, "Zip"))) {
                return zip.get("City_Name").equalsIgnoreCase(text(address, "City")) ? null
                        : "The postal code " + text(address, "Zip") + " is not in " + text(address, "City");
            }
        }
        return "Unknown postal code " + text(address, "Zip");
    }

    /** The payment's card must have been charged by the gateway for the whole total of the placed order it names. */
    private List<String> paymentProblems(JsonObject payment) {
        List<String> problems = new ArrayList<>();
        JsonObject order = orders.get(text(payment, "OrderID"));
        JsonArray cards = array(payment, "Cards");
        if (order == null || !"Placed".equals(text(order, "Status"))) {
            problems.add("No order waits for its payment under " + text(payment, "OrderID"));
        } else if (cards.size() == 0) {
            problems.add("A card is required");
        } else {
            JsonObject card = cards.get(0).getAsJsonObject();
            JsonObject sale = sales.get(text(object(card, "TransDetail"), "requestID"));
            double amount = object(order, "OrderTotal").get("TotalAmount").getAsDouble();
            if (sale == null || !text(sale, "merchantReferenceCode").equals(text(order, "OrderID"))) {
                problems.add("The card was not charged for order " + text(order, "OrderID"));
            } else if (Math.abs(number(text(sale, "amount")).doubleValue() - amount) > 0.005) {
                problems.add("The charge of " + text(sale, "amount") + " is not the order total " + amount);
            }
        }
        return problems;
    }

    /** Keeps a placed order and answers its id. */
    private String keep(String memberId, JsonObject order, Priced priced) {
        String orderId = "ORD-" + (++lastId);
        JsonObject kept = new JsonObject();
        kept.addProperty("OrderID", orderId);
        kept.addProperty("MemberId", memberId);
        kept.addProperty("Status", "Placed");
        kept.add("ShippingAddress", order.get("ShippingAddress"));
        kept.add("OrderItems", priced.items);
        kept.add("Specials", priced.specials);
        kept.add("OrderTotal", priced.total);
        orders.put(orderId, kept);
        return orderId;
    }

    /** The rows of a table feed's data file after all its entries, as column → value, by the key column (the first row of each key) or by row id. */
    private Map<String, Map<String, String>> table(String feedName, String key) {
        JsonObject feed = read(new File(dataDir, "feeds/" + feedName + ".json"));
        List<String> headers = new ArrayList<>();
        for (JsonElement header : feed.getAsJsonArray("headers")) {
            headers.add(header.getAsString().split("\\|")[0]);
        }
        Map<String, Map<String, String>> rows = new LinkedHashMap<>();
        for (JsonElement entry : feed.getAsJsonArray("entries")) {
            for (JsonElement element : entry.getAsJsonObject().getAsJsonArray("rows")) {
                JsonObject row = element.getAsJsonObject();
                int action = row.has("action") ? row.get("action").getAsInt() : 0;
                if (action == 4) {
                    rows.clear();
                } else if (action == 2) {
                    rows.remove(text(row, "rowId"));
                } else if (action == 1 || !rows.containsKey(text(row, "rowId"))) {
                    Map<String, String> values = new HashMap<>();
                    JsonArray content = row.getAsJsonArray("values");
                    for (int i = 0; i < headers.size() && i < content.size(); i++) {
                        values.put(headers.get(i), content.get(i).getAsString());
                    }
                    rows.put(text(row, "rowId"), values);
                }
            }
        }
        if (key == null) {
            return rows;
        }
        Map<String, Map<String, String>> byKey = new LinkedHashMap<>();
        for (Map<String, String> row : rows.values()) {
            byKey.putIfAbsent(row.get(key), row);
        }
        return byKey;
    }

    /** A ResponseStatus: ErrorCode "1" and the problems joined, or only a null Message. */
    private static JsonObject status(List<String> problems) {
        JsonObject status = new JsonObject();
        if (problems.isEmpty()) {
            status.add("Message", JsonNull.INSTANCE);
        } else {
            status.addProperty("ErrorCode", "1");
            status.addProperty("Message", String.join("; ", problems));
        }
        return status;
    }

    private static JsonObject section(List<String> problems) {
        JsonObject section = new JsonObject();
        section.add("ResponseStatus", status(problems));
        return section;
    }

    private static Map<String, String> form(String body) throws UnsupportedEncodingException {
        Map<String, String> values = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                values.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return values;
    }

    private static JsonObject read(File file) {
        try {
            return JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + file, e);
        }
    }

    private static void addIfAny(List<String> problems, String problem) {
        if (problem != null) {
            problems.add(problem);
        }
    }

    private static Double number(String text) {
        try {
            return text == null || text.isEmpty() ? 0 : Double.valueOf(text);
        } catch (NumberFormatException e) {
            return 0d;
        }
    }

    private static double round(double amount) {
        return Math.round(amount * 100) / 100.0;
    }

    private static String text(JsonObject object, String key) {
        JsonElement value = object == null ? null : object.get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private static JsonObject object(JsonObject object, String key) {
        JsonElement value = object == null ? null : object.get(key);
        return value != null && value.isJsonObject() ? value.getAsJsonObject() : new JsonObject();
    }

    private static JsonArray array(JsonObject object, String key) {
        JsonElement value = object == null ? null : object.get(key);
        return value != null && value.isJsonArray() ? value.getAsJsonArray() : new JsonArray();
    }
}
