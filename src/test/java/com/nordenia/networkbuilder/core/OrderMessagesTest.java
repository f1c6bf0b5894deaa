/*
 * Sends the networkbuilder order, address, enrolment, payer and autoship messages through the
 * messaging service and checks both the JSON replies and the records the back end keeps. Every
 * test runs logged in as member 100234. Request bodies are either the app's entity classes
 * serialized by Gson or hand-built org.json objects, and replies are read back the same two ways,
 * so the tests also check that those entities fit the message format. The back end starts once per
 * class, so orders and enrolments persist across tests, and a test that counts stored orders
 * compares against the count taken at its start. The last test also stores a card through
 * WebServiceHelper pointed at the back end's gateway path.
 */
package com.nordenia.networkbuilder.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.google.gson.Gson;
import com.nordenia.leaplibrary.impl.AccountNamedServiceImpl;
import com.nordenia.leaplibrary.impl.TestLibrary;
import com.nordenia.leaplibrary.commons.utils.GUID;
import com.nordenia.leaplibrary.messaging.api.vo.SubscriberMessageVO;
import com.nordenia.leaplibrary.messaging.impl.MessagingModuleManagerImpl;
import com.nordenia.leaplibrary.messaging.impl.MessagingServiceImpl;
import com.nordenia.networkbuilder.core.autoship.entity.NBGetAutoOrder;
import com.nordenia.networkbuilder.core.autoship.entity.NBPlaceAutoship;
import com.nordenia.networkbuilder.core.autoship.propay.WebServiceHelper;
import com.nordenia.networkbuilder.core.common.entity.Address;
import com.nordenia.networkbuilder.core.common.entity.AutoshipAddress;
import com.nordenia.networkbuilder.core.common.entity.Card;
import com.nordenia.networkbuilder.core.common.entity.OrderItem;
import com.nordenia.networkbuilder.core.common.entity.Payment;
import com.nordenia.networkbuilder.core.common.entity.ShippingAddress;
import com.nordenia.networkbuilder.core.myorder.entity.CalculateOrder;
import com.nordenia.networkbuilder.core.myorder.entity.CalculateOrderItem;
import com.nordenia.networkbuilder.shaklee.core.myorder.entity.CalculateOrderPOJO;
import com.nordenia.networkbuilder.core.myorder.entity.CalculateOrderResponse;
import com.nordenia.networkbuilder.core.myorder.entity.OrderTotal;
import com.nordenia.stencil.lib.core.commons.entity.Setting;

import backend.BackendServer;
import backend.NetworkBuilderArea;
import backend.TestBackend;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The order, enrolment and autoship messages, written and read with the networkbuilder entities
 * as the screens do, against the back-end stand-in; and the autoship's card gateway through
 * WebServiceHelper.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OrderMessagesTest {

    private static final MessagingModuleManagerImpl MESSAGING = new MessagingModuleManagerImpl();
    /**
     * Card expiry year one past the current year, so the test cards are never expired whenever the
     * suite runs.
     */
    private static final String NEXT_YEAR = String.valueOf(Calendar.getInstance().get(Calendar.YEAR) + 1);

    private static BackendServer server;
    private final Gson gson = new Gson();

    @BeforeClass
    public static void startBackend() throws Exception {
        server = TestBackend.start();
    }

    @AfterClass
    public static void stopBackend() {
        server.stop();
    }

    @Before
    public void login() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AccountNamedServiceImpl named = (AccountNamedServiceImpl) TestLibrary
                .start(app, TestLibrary.appParams(app), MESSAGING).getAccountNamedService();
        // Each test restarts the library and logs in, because every message is sent on the current
        // session.
        named.login("ana.diaz@example.com", "SALESDEMO", "123456", false);
    }

    @Test
    public void orderTotalsComeFromThePriceListAndQuantitiesAndStockIsReported() throws Exception {
        // A null price type is the first case; the reply is read into the same response entity the
        // app uses.
        CalculateOrderResponse promoter = gson.fromJson(send("CalculateOrder", calculateOrder(null, "90210")),
                CalculateOrderResponse.class);
        OrderTotal total = promoter.getOrder().getOrderTotal();
        // 2 x 19.90 + 1 x 31.20; standard shipping 6.95; California 7.25% on both.
        assertEquals(71.0, total.getSubtotalAmount(), 0.001);
        // 7.25% of 71.00 is 5.1475, rounded to 5.15; shipping tax is 7.25% of 6.95 = 0.504,
        // rounded to 0.50; the total is 71.00 + 5.15 + 6.95 + 0.50 = 83.60.
        assertEquals(5.15, total.getTaxAmount(), 0.001);
        assertEquals(0.50, total.getShippingTax(), 0.001);
        assertEquals(83.60, total.getTotalAmount(), 0.001);
        // A null status message marks a successful calculation.
        assertNull(promoter.getOrder().getResponseStatus().Message);
        // Index 1 is SKU 2001, the second line calculateOrder adds; none is in stock, so its
        // single unit is backordered.
        OrderItem shake = promoter.getOrder().items.get(1);
        assertEquals(0, shake.AvailQty);
        assertEquals(1, shake.BkOdrQty);

        OrderTotal customer = gson.fromJson(send("CalculateOrder", calculateOrder("Customer", "90210")),
                CalculateOrderResponse.class).getOrder().getOrderTotal();
        // The Customer price type uses a different price list: 2 x 24.90 + 39.00 = 88.80.
        assertEquals(2 * 24.90 + 39.00, customer.getSubtotalAmount(), 0.001);

        CalculateOrderResponse unknownZip = gson.fromJson(send("CalculateOrder", calculateOrder(null, "99999")),
                CalculateOrderResponse.class);
        // An unknown zip still returns an order, with the failure in its status message rather
        // than as an exception.
        assertEquals("Unknown postal code 99999", unknownZip.getOrder().getResponseStatus().Message);
    }

    @Test
    public void anAddressWithAnEmptyStreetOrAnUnknownZipIsInvalid() throws Exception {
        // Each entry pairs an Id with an address, and the results are checked by the same
        // positions.
        JSONArray addresses = new JSONArray()
                .put(address("ShippingAddress", "1 Main Street", "10001"))
                .put(address("BillingAddress", " ", "10001"))
                .put(address("Other", "1 Main Street", "12345"));
        JSONArray results = new JSONObject(send("VerifyAddress", new JSONObject().put("Addresses", addresses)))
                .getJSONArray("ResultAddr");
        assertEquals("Valid", results.getJSONObject(0).getString("ValidationStatus"));
        // The valid address comes back with its City filled in, although it was sent empty.
        assertEquals("New York", results.getJSONObject(0).getJSONObject("Address").getString("City"));
        // A street of a single space counts as empty.
        assertEquals("Invalid", results.getJSONObject(1).getString("ValidationStatus"));
        assertEquals("Invalid", results.getJSONObject(2).getString("ValidationStatus"));
        assertEquals("Unknown postal code 12345", results.getJSONObject(2).getString("Message"));
    }

    @Test
    public void aTakenUserNameIsUnavailableAndAnEnrolmentTakesIt() throws Exception {
        // Available is 0 for a taken user name and 1 for a free one.
        assertEquals(0, available("AnaDiaz"));
        assertEquals(1, available("norakim"));

        JSONObject items = new JSONObject().put("ShipMethod", "STD")
                .put("OrderItems", new JSONArray().put(new JSONObject().put("Sku", "1001").put("Qty", 1)));
        JSONObject address = new JSONObject(gson.toJson(shipTo("12 West 31st Street", "10001")));
        // The autoship order is a copy parsed from the text of items, so adding AutoshipAddress to
        // it leaves the InitialOrder object unchanged.
        JSONObject enroll = new JSONObject()
                .put("Consultant", new JSONObject().put("FirstName", "Nora").put("LastName", "Kim")
                        .put("UserName", "norakim").put("ShipAddress", address))
                .put("InitialOrder", items)
                .put("AutoshipOrder", new JSONObject(items.toString()).put("AutoshipAddress", address))
                .put("Payment", new JSONObject(gson.toJson(payment("4111111111111111"))));
        JSONObject reply = new JSONObject(send("SubmitEnroll", enroll));
        // A null Message in the consultant's status marks a successful enrolment.
        assertTrue(reply.getJSONObject("Consultant").getJSONObject("ResponseStatus").isNull("Message"));
        String enrollee = reply.getJSONObject("Consultant").getString("EnrolleeID");
        // The enrolment has reserved the user name.
        assertEquals(0, available("norakim"));
        // The new member's standing order was created from the AutoshipOrder lines, whose first
        // SKU is 1001.
        assertEquals("1001", NetworkBuilderArea.of(server).member(enrollee)
                .getAsJsonObject("AutoOrder").getAsJsonArray("OrderItems").get(0).getAsJsonObject().get("Sku").getAsString());

        // Resending the same enrolment must now fail on the taken user name.
        JSONObject again = new JSONObject(send("SubmitEnroll", enroll));
        assertEquals("The user name norakim is not available",
                again.getJSONObject("Consultant").getJSONObject("ResponseStatus").getString("Message"));
    }

    @Test
    public void aSubmittedOrderIsKeptAndACardFailingLuhnIsRefused() throws Exception {
        // Orders persist across tests, so the count before this test is also the index the new
        // order will take.
        int kept = NetworkBuilderArea.of(server).orders().size();
        // The order part is Gson's form of the CalculateOrder entity, wrapped under an Order key.
        JSONObject order = new JSONObject().put("Order", new JSONObject(gson.toJson(calculateOrder(null, "90210").getOrder())));

        // put replaces the Payment on the same object, so both submissions carry the same order
        // with different cards.
        JSONObject refused = new JSONObject(send("SubmitOrder",
                order.put("Payment", new JSONObject(gson.toJson(payment("4111111111111112"))))));
        assertEquals("The card number is not valid",
                refused.getJSONObject("Payment").getJSONObject("ResponseStatus").getString("Message"));
        // A refused card stores no order.
        assertEquals(kept, NetworkBuilderArea.of(server).orders().size());

        JSONObject accepted = new JSONObject(send("SubmitOrder",
                order.put("Payment", new JSONObject(gson.toJson(payment("4111111111111111"))))));
        String orderId = accepted.getJSONObject("InitialOrder").getString("OrderID");
        assertEquals(orderId, NetworkBuilderArea.of(server).orders().get(kept).get("OrderID").getAsString());
        // The stored order belongs to the logged-in member.
        assertEquals("100234", NetworkBuilderArea.of(server).orders().get(kept).get("MemberId").getAsString());
    }

    @Test
    public void aNewCardIsStoredByTheGatewayAndTheStandingOrderIsReplaced() throws Exception {
        // Points the helper at the gateway path of the same back end, through the three settings
        // WebServiceHelper reads.
        WebServiceHelper gateway = WebServiceHelper.createFromSettings(Arrays.asList(
                Setting.create("ProPayURL", "http://127.0.0.1:" + BackendServer.APP_PORT + NetworkBuilderArea.PROPAY_PATH, "string"),
                Setting.create("ProPayAuthenticationToken", "PROPAY-LOCAL-TOKEN", "string"),
                Setting.create("ProPayBillerAccountId", "BILLER-0001", "string")));
        Card expired = payment("5555555555554444").Cards.get(0);
        // An expiry year in the past makes the gateway return no payment method id, which reads as
        // an empty string.
        expired.ExpirationYear = "2020";
        assertEquals("", gateway.parseResponse(gateway.sendSoapMessage(expired, "PAYER-100234")).paymentMethodId);
        Card card = payment("5555555555554444").Cards.get(0);
        String token = gateway.parseResponse(gateway.sendSoapMessage(card, "PAYER-100234")).paymentMethodId;
        // The returned token is what the payer info must then list.
        assertTrue(token.startsWith("PM-"));

        Payment payer = gson.fromJson(send("NBGetPayerInfo", new JSONObject().put("MemberId", "100234")), Payment.class);
        assertEquals("PAYER-100234", payer.PayerId);
        // The newest card is expected last in the payer's Cards list.
        assertEquals(token, payer.Cards.get(payer.Cards.size() - 1).PaymentToken);

        // Built from entities: one line of SKU 1002 x 4, express shipping, day 20, a new address
        // and the card just stored.
        NBPlaceAutoship place = new NBPlaceAutoship();
        OrderItem item = new OrderItem();
        item.Sku = "1002";
        item.Qty = 4;
        place.getAutoshipOrder().setOrderItems(Arrays.asList(item));
        place.getAutoshipOrder().setShipMethod("EXP");
        place.getAutoshipOrder().setAutoshipDay("20");
        place.getAutoshipOrder().setCorporateID("100234");
        AutoshipAddress address = new AutoshipAddress();
        address.Address1 = "500 Market Street";
        address.Zip = "94105";
        place.getAutoshipOrder().setAutoshipAddress(address);
        Payment payment = new Payment();
        payment.PayerId = payer.PayerId;
        // Only the newly tokenized card is sent, with the payer id that NBGetPayerInfo returned.
        payment.Cards.add(payer.Cards.get(payer.Cards.size() - 1));
        place.setPayment(payment);
        JSONObject reply = new JSONObject(send("NBPlaceAutoship", new JSONObject(gson.toJson(place))));
        // A null message in both the order status and the payment status marks success.
        assertTrue(reply.getJSONObject("AutoshipOrder").getJSONObject("ResponseStatus").isNull("Message"));
        assertTrue(reply.getJSONObject("Payment").getJSONObject("ResponseStatus").isNull("Message"));

        NBGetAutoOrder standing = gson.fromJson(send("NBGetAutoship", new JSONObject().put("MemberId", "100234")),
                NBGetAutoOrder.class);
        assertEquals("EXP", standing.getAutoOrders().get(0).getShipMethod());
        assertEquals("500 Market Street", standing.getAutoOrders().get(0).getAutoshipAddress().Address1);
        // A single line remains, so the new standing order replaced the member's earlier lines
        // rather than adding to them.
        assertEquals(1, NetworkBuilderArea.of(server).member("100234").getAsJsonObject("AutoOrder")
                .getAsJsonArray("OrderItems").size());
    }

    /**
     * Wraps content in a subscriber message of the given type and returns the reply text, failing
     * the test if there is none. A JSONObject is sent as its own JSON text. Anything else goes
     * through Gson, so entity field names become the message's keys.
     */
    private String send(String type, Object content) throws Exception {
        SubscriberMessageVO vo = new SubscriberMessageVO();
        vo.setId(new GUID(System.currentTimeMillis() % 4294967296L).toString());
        vo.setMessageType(type);
        vo.setTtl(0);
        vo.setMessageEncoding("json");
        vo.setContent(content instanceof JSONObject ? content.toString() : gson.toJson(content));
        vo.setPostedAt(new Date());
        // The reply text is read straight from the staged message that sendMessage returns.
        String reply = ((MessagingServiceImpl) MESSAGING.getMessagingService()).sendMessage(vo).getMessage();
        assertNotNull(reply);
        return reply;
    }

    /**
     * Returns the Available flag from a NamespaceValidation reply: 1 when userName is free, 0 when
     * it is taken.
     */
    private int available(String userName) throws Exception {
        return new JSONObject(send("NamespaceValidation", new JSONObject().put("NamespaceUser", userName)))
                .getInt("Available");
    }

    /**
     * Two lines, 2 x SKU 1001 and 1 x SKU 2001, with standard shipping to the given zip. Gson
     * drops null fields by default, so a null priceType sends no price type at all.
     */
    private CalculateOrderPOJO calculateOrder(String priceType, String zip) {
        CalculateOrder order = new CalculateOrder();
        order.orderItems.add(item("1001", 2));
        order.orderItems.add(item("2001", 1));
        order.shipMethod = "STD";
        order.shippingAddress = shipTo("120 Palm Drive", zip);
        order.PriceType = priceType;
        CalculateOrderPOJO pojo = new CalculateOrderPOJO();
        pojo.setOrder(order);
        return pojo;
    }

    private static CalculateOrderItem item(String sku, int qty) {
        CalculateOrderItem item = new CalculateOrderItem();
        item.Sku = sku;
        item.Qty = qty;
        return item;
    }

    private static ShippingAddress shipTo(String street, String zip) {
        ShippingAddress address = new ShippingAddress();
        address.Address1 = street;
        address.Zip = zip;
        return address;
    }

    /**
     * A raw JSON address entry with an empty City and State CA.
     */
    private static JSONObject address(String id, String street, String zip) throws Exception {
        return new JSONObject().put("Id", id).put("Address",
                new JSONObject().put("Address1", street).put("Zip", zip).put("City", "").put("State", "CA"));
    }

    /**
     * One card with a holder name, the given number and an expiry of December next year; Address_2
     * is an empty address.
     */
    private static Payment payment(String number) {
        Card card = new Card();
        card.CardName = "Ana Diaz";
        card.Number = number;
        card.ExpirationMonth = "12";
        card.ExpirationYear = NEXT_YEAR;
        card.Address_2 = new Address();
        Payment payment = new Payment();
        payment.Cards.add(card);
        return payment;
    }
}
