/*
 * Part of the back-end STAND-IN (see BackendServer): the orders side that the networkbuilder
 * screens (my order, enrolment, autoship) reach by message, and a plain card gateway at /propay
 * for the autoship's new cards (the SOAP CreatePaymentMethod call of WebServiceHelper).
 * Seeded from data/networkbuilder.json: postal codes, ship methods, tax per state, products with a
 * price per price list, PV, UV and stock, members (user name, payer, saved cards, standing order),
 * their customers and leads. Totals are computed from those prices and the quantities; an address
 * with an empty street or an unknown postal code is invalid; a card must pass the Luhn check and
 * not be expired; submitted orders and enrolments are kept.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NetworkBuilderArea implements Area {

    /** Path of the card gateway (the settings' ProPayURL). */
    public static final String PROPAY_PATH = "/propay";
    /** Price list of orders that name none. */
    private static final String DEFAULT_PRICE_TYPE = "Promoter";

    private static final Map<BackendServer, NetworkBuilderArea> AREAS =
            Collections.synchronizedMap(new WeakHashMap<BackendServer, NetworkBuilderArea>());

    private JsonObject data;
    /** This app's own enrolment and my order send these message types in another form: ShakleeArea answers it. */
    private ShakleeArea shaklee;
    private final List<JsonObject> orders = new ArrayList<>();
    private int lastId = 1000;

    /** The area registered with this server. */
    public static NetworkBuilderArea of(BackendServer server) {
        return AREAS.get(server);
    }

    @Override
    public void register(BackendServer server) {
        // A data folder without this area's file takes the project's.
        File file = new File(server.getDataDir(), "networkbuilder.json");
        file = file.exists() ? file : new File("stubs/backend/data/networkbuilder.json");
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            data = JsonParser.parseReader(reader).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        AREAS.put(server, this);
        shaklee = ShakleeArea.of(server);
        MessagingArea messaging = MessagingArea.of(server);
        messaging.type("VerifyAddress", this::verifyAddress);
        messaging.type("LookupLeads", this::lookupLeads);
        messaging.type("NamespaceValidation", this::namespaceValidation);
        messaging.type("CalculateEnroll", this::calculateEnroll);
        messaging.type("SubmitEnroll", this::submitEnroll);
        messaging.type("SearchMember", this::searchMember);
        messaging.type("CalculateOrder", this::calculateOrder);
        messaging.type("SubmitOrder", this::submitOrder);
        messaging.type("NBGetAutoship", this::getAutoship);
        messaging.type("NBGetPayerInfo", this::getPayerInfo);
        messaging.type("NBPlaceAutoship", this::placeAutoship);
        server.http().createContext(PROPAY_PATH, this::propay);
    }

    /** The orders submitted so far (my orders and enrolments' initial orders), oldest first. */
    public synchronized List<JsonObject> orders() {
        return new ArrayList<>(orders);
    }

    /** The member with this id, as the data holds it (standing order, cards), or null. */
    public synchronized JsonObject member(String memberId) {
        for (JsonElement member : data.getAsJsonArray("members")) {
            if (text(member.getAsJsonObject(), "MemberId").equals(memberId)) {
                return member.getAsJsonObject();
            }
        }
        return null;
    }

    // ---- messages ----

    /** {Addresses:[{Id, Address}]} → {ResultAddr:[{Id, ValidationStatus, Address, ErrorCode, Message}]}. */
    private synchronized Object verifyAddress(MessagingArea.Message message) {
        JsonArray results = new JsonArray();
        for (JsonElement entry : array(message.json(), "Addresses")) {
            JsonObject address = object(entry.getAsJsonObject(), "Address");
            JsonObject result = new JsonObject();
            result.addProperty("Id", text(entry.getAsJsonObject(), "Id"));
            // An entry with every field empty is an address the user did not give.
            if ((text(address, "Address1") + text(address, "Zip") + text(address, "City")).isEmpty()) {
                result.addProperty("ValidationStatus", "Empty");
            } else {
                String problem = addressProblem(address);
                result.addProperty("ValidationStatus", problem == null ? "Valid" : "Invalid");
                result.addProperty("ErrorCode", problem == null ? "0" : "ADDRESS");
                result.addProperty("Message", problem == null ? "" : problem);
                if (problem == null) {
                    JsonObject corrected = address.deepCopy();
                    JsonObject zip = object(data, "zips").getAsJsonObject(text(address, "Zip"));
                    corrected.addProperty("City", text(zip, "City"));
                    corrected.addProperty("State", text(zip, "State"));
                    result.add("Address", corrected);
                }
            }
            results.add(result);
        }
        JsonObject reply = new JsonObject();
        reply.add("ResultAddr", results);
        return reply;
    }

    /** {SponsorId} → {Leads:[...]}: the sponsor's leads not yet enrolled. */
    private synchronized Object lookupLeads(MessagingArea.Message message) {
        String sponsor = text(message.json(), "SponsorId");
        JsonArray leads = new JsonArray();
        for (JsonElement lead : data.getAsJsonArray("leads")) {
            if (text(lead.getAsJsonObject(), "SponsorId").equals(sponsor)
                    && !"true".equals(text(lead.getAsJsonObject(), "Enrolled"))) {
                leads.add(lead);
            }
        }
        JsonObject reply = new JsonObject();
        reply.add("Leads", leads);
        return reply;
    }

    /** {NamespaceUser} → {Available 1|0, Message, ResponseStatus}: a member's user name is taken. */
    private synchronized Object namespaceValidation(MessagingArea.Message message) {
        String name = text(message.json(), "NamespaceUser").trim();
        String problem = name.isEmpty() ? "A user name is required"
                : userNameTaken(name) ? "The user name " + name + " is not available" : null;
        JsonObject reply = new JsonObject();
        reply.addProperty("Available", problem == null ? 1 : 0);
        reply.addProperty("Message", problem == null ? "The user name " + name + " is available" : problem);
        JsonObject status = new JsonObject();
        status.addProperty("ErrorCode", problem == null ? "0" : "1");
        status.addProperty("Message", problem == null ? "" : problem);
        status.addProperty("StackTrace", "");
        reply.add("ResponseStatus", status);
        return reply;
    }

    /** {InitialOrder{ShipMethod, ShippingAddress, OrderItems}, AutoshipOrder{.., AutoshipAddress, ..}} → both OrderTotals. */
    private synchronized Object calculateEnroll(MessagingArea.Message message) {
        if (!message.json().has("AutoshipOrder")) {
            return shaklee.calculateEnroll(message);
        }
        JsonObject request = message.json();
        JsonObject reply = new JsonObject();
        JsonObject initial = object(request, "InitialOrder");
        reply.add("InitialOrder", new Priced(initial, object(initial, "ShippingAddress")).section());
        JsonObject autoship = object(request, "AutoshipOrder");
        reply.add("AutoshipOrder", new Priced(autoship, object(autoship, "AutoshipAddress")).section());
        return reply;
    }

    /**
     * The enrolment: Consultant (user name, names, addresses), InitialOrder, AutoshipOrder (may be
     * empty) and Payment{Cards}. When every section is right the new member is kept with its user
     * name and standing order, and the initial order with the orders.
     */
    private synchronized Object submitEnroll(MessagingArea.Message message) {
        if (object(message.json(), "Consultant").has("EnrolleeID")) {
            return shaklee.submitEnroll(message);
        }
        JsonObject request = message.json();
        JsonObject consultant = object(request, "Consultant");
        List<String> consultantProblems = new ArrayList<>();
        String userName = text(consultant, "UserName").trim();
        if (userName.isEmpty() || userNameTaken(userName)) {
            consultantProblems.add("The user name " + userName + " is not available");
        }
        if (text(consultant, "FirstName").trim().isEmpty() || text(consultant, "LastName").trim().isEmpty()) {
            consultantProblems.add("First and last name are required");
        }
        addIfAny(consultantProblems, addressProblem(object(consultant, "ShipAddress")));
        JsonObject initial = object(request, "InitialOrder");
        Priced initialOrder = new Priced(initial, object(consultant, "ShipAddress"));
        if (initialOrder.items.size() == 0) {
            initialOrder.problems.add("The initial order has no products");
        }
        JsonObject autoship = object(request, "AutoshipOrder");
        boolean hasAutoship = array(autoship, "OrderItems").size() > 0;
        Priced autoshipOrder = new Priced(hasAutoship ? autoship : new JsonObject(), object(autoship, "AutoshipAddress"));
        List<String> paymentProblems = paymentProblems(object(request, "Payment"));

        JsonObject reply = new JsonObject();
        boolean accepted = consultantProblems.isEmpty() && initialOrder.problems.isEmpty()
                && (!hasAutoship || autoshipOrder.problems.isEmpty()) && paymentProblems.isEmpty();
        JsonObject consultantReply = section(consultantProblems);
        JsonObject initialReply = section(initialOrder.problems);
        initialReply.add("OrderTotal", initialOrder.total);
        if (accepted) {
            String memberId = String.valueOf(++lastId);
            JsonObject member = new JsonObject();
            member.addProperty("MemberId", memberId);
            member.addProperty("UserName", userName);
            for (String key : new String[] {"FirstName", "LastName", "Email", "Phone"}) {
                member.addProperty(key, text(consultant, key));
            }
            member.addProperty("SponsorID", text(consultant, "SponsorID"));
            member.addProperty("PayerId", "PAYER-" + memberId);
            member.add("Address", object(consultant, "ShipAddress"));
            member.add("Cards", new JsonArray());
            if (hasAutoship) {
                member.add("AutoOrder", standingOrder(autoship, autoshipOrder, memberId, consultant));
            }
            data.getAsJsonArray("members").add(member);
            consultantReply.addProperty("EnrolleeID", memberId);
            initialReply.addProperty("OrderID", keep(memberId, initial, initialOrder));
        }
        reply.add("Consultant", consultantReply);
        reply.add("InitialOrder", initialReply);
        reply.add("AutoshipOrder", section(hasAutoship ? autoshipOrder.problems : Collections.<String>emptyList()));
        reply.add("Payment", section(paymentProblems));
        return reply;
    }

    /**
     * {MemberType, CorporateID, FirstName, LastName, Email} → {Consumers, ResponseStatus}: a
     * Promoter finds the member itself; otherwise the member's customers whose given names and
     * e-mail match.
     */
    private synchronized Object searchMember(MessagingArea.Message message) {
        JsonObject request = message.json();
        String corporateId = text(request, "CorporateID");
        JsonArray consumers = new JsonArray();
        if ("Promoter".equals(text(request, "MemberType"))) {
            JsonObject member = member(corporateId);
            if (member != null) {
                JsonObject consumer = member.deepCopy();
                consumer.addProperty("CorporateID", corporateId);
                consumer.addProperty("Mobile", text(member, "Phone"));
                consumer.add("BillAddress", object(member, "Address"));
                consumer.add("ShipAddress", object(member, "Address"));
                consumers.add(consumer);
            }
        } else {
            for (JsonElement element : data.getAsJsonArray("customers")) {
                JsonObject customer = element.getAsJsonObject();
                boolean matches = text(customer, "SponsorID").equals(corporateId);
                for (String key : new String[] {"FirstName", "LastName", "Email"}) {
                    String wanted = text(request, key).trim();
                    matches &= wanted.isEmpty() || wanted.equalsIgnoreCase(text(customer, key));
                }
                if (matches) {
                    consumers.add(customer);
                }
            }
        }
        JsonObject reply = section(Collections.<String>emptyList());
        reply.add("Consumers", consumers);
        return reply;
    }

    /** {Order{ShipMethod, ShippingAddress, OrderItems, PriceType}} → {Order{ResponseStatus, OrderTotal, OrderItems}}. */
    private synchronized Object calculateOrder(MessagingArea.Message message) {
        if (!object(message.json(), "Order").has("ShipMethod")) {
            return shaklee.calculateOrder(message);
        }
        JsonObject order = object(message.json(), "Order");
        Priced priced = new Priced(order, object(order, "ShippingAddress"));
        JsonObject section = priced.section();
        section.add("OrderItems", priced.items);
        JsonObject reply = new JsonObject();
        reply.add("Order", section);
        return reply;
    }

    /**
     * {Order, Payment{Cards}} → {InitialOrder{OrderID, OrderTotal, ResponseStatus}, Payment}: the
     * submit replies share the sections the order screens read, and the order is in InitialOrder.
     * An accepted order is kept.
     */
    private synchronized Object submitOrder(MessagingArea.Message message) {
        if (object(message.json(), "Payment").has("OrderID")) {
            return shaklee.submitOrder(message);
        }
        JsonObject request = message.json();
        JsonObject order = object(request, "Order");
        Priced priced = new Priced(order, object(order, "ShippingAddress"));
        if (priced.items.size() == 0) {
            priced.problems.add("The order has no products");
        }
        List<String> paymentProblems = paymentProblems(object(request, "Payment"));
        JsonObject orderReply = section(priced.problems);
        orderReply.add("OrderTotal", priced.total);
        if (priced.problems.isEmpty() && paymentProblems.isEmpty()) {
            String memberId = text(order, "CorporateID").isEmpty() ? message.session.subscriber.memberId
                    : text(order, "CorporateID");
            orderReply.addProperty("OrderID", keep(memberId, order, priced));
        }
        JsonObject reply = new JsonObject();
        reply.add("InitialOrder", orderReply);
        reply.add("Payment", section(paymentProblems));
        return reply;
    }

    /** {MemberId} → {AutoOrders:[the member's standing order]}. */
    private synchronized Object getAutoship(MessagingArea.Message message) {
        JsonObject member = member(text(message.json(), "MemberId"));
        JsonArray autoOrders = new JsonArray();
        if (member != null && member.has("AutoOrder")) {
            autoOrders.add(member.get("AutoOrder"));
        }
        JsonObject reply = new JsonObject();
        reply.add("AutoOrders", autoOrders);
        return reply;
    }

    /** {MemberId} → {MemberId, PayerId, Cards}: the payer and its saved cards. */
    private synchronized Object getPayerInfo(MessagingArea.Message message) {
        String memberId = text(message.json(), "MemberId");
        JsonObject member = member(memberId);
        JsonObject reply = new JsonObject();
        reply.addProperty("MemberId", memberId);
        reply.addProperty("PayerId", member == null ? "" : text(member, "PayerId"));
        reply.add("Cards", member == null ? new JsonArray() : member.getAsJsonArray("Cards"));
        return reply;
    }

    /**
     * {AutoshipOrder{OrderItems, AutoshipDay, ShipMethod, AutoshipAddress, CorporateID, ...},
     * Payment{PayerId, Cards}} → {AutoshipOrder{ResponseStatus}, Payment{ResponseStatus}}: when
     * both are right, the order replaces the member's standing order.
     */
    private synchronized Object placeAutoship(MessagingArea.Message message) {
        JsonObject request = message.json();
        JsonObject autoship = object(request, "AutoshipOrder");
        JsonObject member = member(text(autoship, "CorporateID"));
        Priced priced = new Priced(autoship, object(autoship, "AutoshipAddress"));
        if (member == null) {
            priced.problems.add("Unknown member " + text(autoship, "CorporateID"));
        }
        if (priced.items.size() == 0) {
            priced.problems.add("The autoship order has no products");
        }
        JsonObject payment = object(request, "Payment");
        List<String> paymentProblems = paymentProblems(payment);
        if (member != null && !text(member, "PayerId").equals(text(payment, "PayerId"))) {
            paymentProblems.add("Unknown payer " + text(payment, "PayerId"));
        }
        if (priced.problems.isEmpty() && paymentProblems.isEmpty()) {
            JsonObject standing = standingOrder(autoship, priced, text(member, "MemberId"), member);
            String number = text(array(payment, "Cards").get(0).getAsJsonObject(), "Number");
            standing.addProperty("CardLast4", number.substring(number.length() - 4));
            member.add("AutoOrder", standing);
        }
        JsonObject reply = new JsonObject();
        reply.add("AutoshipOrder", section(priced.problems));
        reply.add("Payment", section(paymentProblems));
        return reply;
    }

    // ---- card gateway ----

    /**
     * CreatePaymentMethod: stores a card that passes the Luhn check and is not expired with the
     * payer's saved cards and answers its PaymentMethodId; other cards, unknown payers and wrong
     * credentials are answered with a result code and no PaymentMethodId.
     */
    private void propay(HttpExchange exchange) throws IOException {
        // Every request to this path is read as CreatePaymentMethod, whatever its SOAPAction
        // header or HTTP method. A SOAP 1.1 service such as ProPay's, which offers several
        // operations, tells them apart by that action.
        String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String result;
        synchronized (this) {
            JsonObject propay = object(data, "propay");
            String expiry = soap(request, "ExpirationDate");
            JsonObject card = new JsonObject();
            card.addProperty("CardName", soap(request, "AccountName"));
            card.addProperty("Number", soap(request, "AccountNumber"));
            card.addProperty("ExpirationMonth", expiry.length() == 4 ? expiry.substring(0, 2) : "");
            card.addProperty("ExpirationYear", expiry.length() == 4 ? "20" + expiry.substring(2) : "");
            card.addProperty("Email", soap(request, "Email"));
            card.addProperty("Trademark", soap(request, "PaymentMethodType"));
            JsonObject address = new JsonObject();
            for (String key : new String[] {"Address1", "Address2", "City", "State", "Country"}) {
                address.addProperty(key, soap(request, key));
            }
            address.addProperty("Zip", soap(request, "ZipCode"));
            card.add("Address_2", address);
            JsonObject payer = null;
            for (JsonElement member : data.getAsJsonArray("members")) {
                if (text(member.getAsJsonObject(), "PayerId").equals(soap(request, "PayerAccountId"))) {
                    payer = member.getAsJsonObject();
                }
            }
            String problem = !text(propay, "authenticationToken").equals(soap(request, "AuthenticationToken"))
                    || !text(propay, "billerAccountId").equals(soap(request, "BillerAccountId"))
                    ? "Authentication failed" : payer == null ? "Unknown payer" : cardProblem(card);
            if (problem == null) {
                String id = "PM-" + (++lastId);
                card.addProperty("PaymentToken", id);
                payer.getAsJsonArray("Cards").add(card);
                result = "<a:PaymentMethodId>" + id + "</a:PaymentMethodId>"
                        + "<a:RequestResult><a:ResultCode>00</a:ResultCode><a:ResultMessage/></a:RequestResult>";
            } else {
                result = "<a:RequestResult><a:ResultCode>48</a:ResultCode><a:ResultMessage>" + problem
                        + "</a:ResultMessage></a:RequestResult>";
            }
        }
        byte[] body = ("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>"
                + "<CreatePaymentMethodResponse xmlns=\"http://propay.com/SPS/contracts\">"
                + "<CreatePaymentMethodResult xmlns:a=\"http://propay.com/SPS/types\">" + result
                + "</CreatePaymentMethodResult></CreatePaymentMethodResponse></s:Body></s:Envelope>")
                .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The text of the first element of this local name in a SOAP request, "" when absent. */
    private static String soap(String xml, String name) {
        Matcher matcher = Pattern.compile("<(?:\\w+:)?" + name + ">([^<]*)</").matcher(xml);
        return matcher.find() ? matcher.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&") : "";
    }

    // ---- rules ----

    /**
     * An order priced from the data: its items with the server's price (the order's PriceType, or
     * Promoter), PV, UV and stock, and its OrderTotal: shipping by ship method, tax by the state
     * of the address's postal code on goods and shipping.
     */
    private class Priced {
        final JsonArray items = new JsonArray();
        final JsonObject total = new JsonObject();
        final List<String> problems = new ArrayList<>();

        Priced(JsonObject order, JsonObject address) {
            String priceType = text(order, "PriceType").isEmpty() ? DEFAULT_PRICE_TYPE : text(order, "PriceType");
            double subtotal = 0, pv = 0, uv = 0;
            for (JsonElement element : array(order, "OrderItems")) {
                JsonObject item = element.getAsJsonObject();
                JsonObject product = product(text(item, "Sku"));
                int qty = item.has("Qty") ? item.get("Qty").getAsInt() : 0;
                if (qty <= 0) {
                    continue;
                }
                JsonObject prices = product == null ? null : object(product, "Prices");
                if (prices == null || !prices.has(priceType)) {
                    problems.add("Product " + text(item, "Sku") + " has no " + priceType + " price");
                    continue;
                }
                double price = prices.get(priceType).getAsDouble();
                int stock = product.get("Stock").getAsInt();
                JsonObject line = new JsonObject();
                line.addProperty("Sku", text(item, "Sku"));
                line.addProperty("Description", text(product, "Description"));
                line.addProperty("Qty", qty);
                line.addProperty("Price", price);
                line.addProperty("PV", product.get("PV").getAsDouble());
                line.addProperty("UV", product.get("UV").getAsDouble());
                line.addProperty("AvailQty", Math.min(qty, stock));
                line.addProperty("BkOdrQty", Math.max(0, qty - stock));
                items.add(line);
                subtotal += price * qty;
                pv += product.get("PV").getAsDouble() * qty;
                uv += product.get("UV").getAsDouble() * qty;
            }
            double shipping = 0;
            if (items.size() > 0) {
                JsonObject methods = object(data, "shipMethods");
                if (methods.has(text(order, "ShipMethod"))) {
                    shipping = methods.get(text(order, "ShipMethod")).getAsDouble();
                } else {
                    problems.add("Unknown ship method " + text(order, "ShipMethod"));
                }
                addIfAny(problems, addressProblem(address));
            }
            JsonObject zip = object(data, "zips").getAsJsonObject(text(address, "Zip"));
            String state = zip == null ? "" : text(zip, "State");
            JsonObject rates = object(data, "taxPercent");
            double rate = rates.has(state) ? rates.get(state).getAsDouble() : 0;
            double tax = round(subtotal * rate / 100), shippingTax = round(shipping * rate / 100);
            total.addProperty("SubtotalAmount", round(subtotal));
            total.addProperty("SalesTaxableAmount", round(subtotal));
            total.addProperty("Adjustment", 0);
            total.addProperty("ShippingCost", shipping);
            total.addProperty("TaxPercent", rate);
            total.addProperty("TaxAmount", tax);
            total.addProperty("TaxCode", state);
            total.addProperty("ShipTaxPercent", rate);
            total.addProperty("ShippingTax", shippingTax);
            total.addProperty("ShipTaxCode", state);
            total.addProperty("TotalAmount", round(subtotal + shipping + tax + shippingTax));
            total.addProperty("TotalPV", pv);
            total.addProperty("TotalUV", uv);
        }

        JsonObject section() {
            JsonObject section = NetworkBuilderArea.section(problems);
            section.add("OrderTotal", total);
            return section;
        }
    }

    /** The member's new standing order, from an autoship request priced by the data. */
    private static JsonObject standingOrder(JsonObject autoship, Priced priced, String memberId, JsonObject person) {
        JsonObject standing = new JsonObject();
        standing.addProperty("CustomerID", memberId);
        standing.addProperty("FirstName", text(person, "FirstName"));
        standing.addProperty("LastName", text(person, "LastName"));
        for (String key : new String[] {"ShipMethod", "AutoshipDay", "PriceType"}) {
            standing.addProperty(key, text(autoship, key));
        }
        standing.add("AutoshipAddress", object(autoship, "AutoshipAddress"));
        standing.add("OrderItems", priced.items);
        return standing;
    }

    /** Keeps an accepted order and answers its id. */
    private String keep(String memberId, JsonObject order, Priced priced) {
        String orderId = "ORD-" + (++lastId);
        JsonObject kept = new JsonObject();
        kept.addProperty("OrderID", orderId);
        kept.addProperty("MemberId", memberId);
        kept.add("ShippingAddress", order.get("ShippingAddress"));
        kept.addProperty("ShipMethod", text(order, "ShipMethod"));
        kept.add("OrderItems", priced.items);
        kept.add("OrderTotal", priced.total);
        orders.add(kept);
        return orderId;
    }

    private String addressProblem(JsonObject address) {
        if (text(address, "Address1").trim().isEmpty()) {
            return "The street address is required";
        }
        if (!object(data, "zips").has(text(address, "Zip"))) {
            return "Unknown postal code " + text(address, "Zip");
        }
        return null;
    }

    private static List<String> paymentProblems(JsonObject payment) {
        List<String> problems = new ArrayList<>();
        JsonArray cards = array(payment, "Cards");
        if (cards.size() == 0) {
            problems.add("A card is required");
        }
        for (JsonElement card : cards) {
            addIfAny(problems, cardProblem(card.getAsJsonObject()));
        }
        return problems;
    }

    /** Null for a number that passes the Luhn check with a month not yet past; else the reason. */
    static String cardProblem(JsonObject card) {
        if (!passesLuhn(text(card, "Number"))) {
            return "The card number is not valid";
        }
        try {
            int month = Integer.parseInt(text(card, "ExpirationMonth"));
            int year = Integer.parseInt(text(card, "ExpirationYear"));
            YearMonth expiry = YearMonth.of(year < 100 ? 2000 + year : year, month);
            return expiry.isBefore(YearMonth.now()) ? "The card has expired" : null;
        } catch (RuntimeException e) {
            return "The card's expiration date is not valid";
        }
    }

    /** A number of 12 digits or more (spaces and dashes aside) whose Luhn sum is a multiple of 10. */
    static boolean passesLuhn(String number) {
        number = number == null ? "" : number.replaceAll("[ -]", "");
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int digit = Character.digit(number.charAt(number.length() - 1 - i), 10);
            if (digit < 0) {
                return false;
            }
            digit = i % 2 == 1 ? digit * 2 : digit;
            sum += digit > 9 ? digit - 9 : digit;
        }
        return number.length() >= 12 && sum % 10 == 0;
    }

    private boolean userNameTaken(String name) {
        for (JsonElement member : data.getAsJsonArray("members")) {
            if (text(member.getAsJsonObject(), "UserName").equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    private JsonObject product(String sku) {
        for (JsonElement product : data.getAsJsonArray("products")) {
            if (text(product.getAsJsonObject(), "Sku").equals(sku)) {
                return product.getAsJsonObject();
            }
        }
        return null;
    }

    /** A reply section: ResponseStatus with the problems joined, its Message absent when none. */
    private static JsonObject section(List<String> problems) {
        JsonObject status = new JsonObject();
        status.addProperty("ErrorCode", problems.isEmpty() ? "0" : "1");
        if (!problems.isEmpty()) {
            status.addProperty("Message", String.join("; ", problems));
        }
        JsonObject section = new JsonObject();
        section.add("ResponseStatus", status);
        return section;
    }

    private static void addIfAny(List<String> problems, String problem) {
        if (problem != null) {
            problems.add(problem);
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
