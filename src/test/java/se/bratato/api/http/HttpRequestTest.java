/*
 * Checks how the API client reads JSON responses and writes request bodies, using the app's own
 * models and Gson setup. A loopback HttpServer answers each request with the code and body that
 * the test last set through answer(). It also records the method, path, content type and body of
 * that request. Tests check several things: polymorphic fields, filters and values picked by their
 * "type" key, unknown types read as null, statuses read from keys, snake_case names in bodies, and
 * the status code that failures carry. Unlike the other tests, this one runs on plain JUnit
 * without Robolectric.
 */
package se.bratato.api.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

import se.bratato.api.models.AdType;
import se.bratato.api.models.request.Ad;
import se.bratato.api.models.request.ContactCard;
import se.bratato.api.models.request.DeleteAd;
import se.bratato.api.models.request.PostAd;
import se.bratato.api.models.request.property.MoneyProperty;
import se.bratato.api.models.request.property.Property;
import se.bratato.api.models.request.property.TitleProperty;
import se.bratato.api.models.response.Account;
import se.bratato.api.models.response.AdForm;
import se.bratato.api.models.response.AdFormField;
import se.bratato.api.models.response.AdFormFieldDate;
import se.bratato.api.models.response.AdFormFieldEnum;
import se.bratato.api.models.response.AdFormFieldMoney;
import se.bratato.api.models.response.AdFormFieldSectionTitle;
import se.bratato.api.models.response.AdFormFieldText;
import se.bratato.api.models.response.AdFormFieldTitle;
import se.bratato.api.models.response.AdFormFieldTree;
import se.bratato.api.models.response.AdFromFieldMoneyRange;
import se.bratato.api.models.response.EnumFilter;
import se.bratato.api.models.response.Filter;
import se.bratato.api.models.response.FormFieldValue;
import se.bratato.api.models.response.FormFiledValueFactory;
import se.bratato.api.models.response.GetAccountSubscriptions;
import se.bratato.api.models.response.GetAds;
import se.bratato.api.models.response.GetSerp;
import se.bratato.api.models.response.GetSortOption;
import se.bratato.api.models.response.JobSeekerProfileForm;
import se.bratato.api.models.response.JobSeekerProfileResponse;
import se.bratato.api.models.response.MoneyFilter;
import se.bratato.api.models.response.NumericFilter;
import se.bratato.api.models.response.PostAdForm;
import se.bratato.api.models.response.Serp;
import se.bratato.api.models.response.SessionAccount;
import se.bratato.api.models.response.SimpleAd;
import se.bratato.api.models.response.SortOption;

/**
 * The JSON rules of the API client: responses read and bodies written by the app's own Gson
 * setup, over a loopback HTTP server that answers what each test gives it.
 */
public class HttpRequestTest {

    private HttpServer server;
    /**
     * These are written by answer() before a request and read on the server's handler thread when
     * the request arrives.
     */
    private int answerCode;
    private String answerBody;
    /**
     * Only the latest request is kept, because each request overwrites these fields.
     */
    private String sentMethod;
    private String sentPath;
    private String sentContentType;
    private String sentBody;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port, so each test gets its own server.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            sentMethod = exchange.getRequestMethod();
            sentPath = exchange.getRequestURI().getPath();
            sentContentType = exchange.getRequestHeaders().getFirst("Content-Type");
            sentBody = read(exchange.getRequestBody());
            byte[] bytes = answerBody.getBytes(StandardCharsets.UTF_8);
            // With HttpServer, a length of 0 means chunked encoding and -1 means no body. An empty
            // answer, such as the 204 below, therefore maps to -1.
            exchange.sendResponseHeaders(answerCode, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        // BASE_URL is static, so every HttpRequest in the test goes to this server.
        HttpRequest.BASE_URL = "http://localhost:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void formFieldsAreReadAsTheClassTheirTypeNamesAndUnknownTypesAsNull() {
        // The JSON is written with single quotes, and answer() turns them into double quotes
        // before serving it.
        AdForm form = get("/post_ad_forms/1/2/for_sale", "{'ad_form': {'dynamic_title': true, 'fields': ["
                + "{'type': 'title', 'key': 'title', 'label': 'Title', 'required': true},"
                + "{'type': 'money', 'key': 'price', 'currencies': [{'key': 'sek', 'code': 'SEK', 'label': 'kr'}]},"
                + "{'type': 'money_range', 'key': 'salary', 'floor_label': 'From', 'maximum': 90000},"
                + "{'type': 'enum', 'key': 'condition', 'values': [{'key': 'new', 'label': 'New'},"
                + " {'key': 'used', 'label': 'Used'}]},"
                + "{'type': 'tree', 'key': 'brand', 'child_key': 'model', 'values': [{'key': 'volvo', 'label': 'Volvo'}]},"
                + "{'type': 'section_title', 'key': 'more', 'label': 'More'},"
                + "{'type': 'hologram', 'key': 'future'}],"
                + " 'sections': [{'key': 'main', 'label': 'About', 'fields': ['title', 'price']}]}}",
                PostAdForm.class).getAdForm();

        List<AdFormField> fields = form.getFields();
        // The "hologram" field has no known type but still takes a slot. Seven entries come back,
        // with null at index 6, so the indexes match the JSON order.
        assertEquals(7, fields.size());
        assertTrue(fields.get(0) instanceof AdFormFieldTitle);
        assertTrue(fields.get(0).isRequired());
        assertEquals("SEK", ((AdFormFieldMoney) fields.get(1)).getCurrencies()[0].getCode());
        AdFromFieldMoneyRange range = (AdFromFieldMoneyRange) fields.get(2);
        assertEquals("From", range.getFloorLabel());
        assertEquals(Integer.valueOf(90000), range.getMaximum());
        assertEquals("used", ((AdFormFieldEnum) fields.get(3)).getValues()[1].getKey());
        AdFormFieldTree tree = (AdFormFieldTree) fields.get(4);
        assertEquals("Volvo", tree.getValues()[0].getLabel());
        assertEquals("model", tree.getChildKey());
        assertTrue(fields.get(5) instanceof AdFormFieldSectionTitle);
        assertNull(fields.get(6));
        // Sections list their fields by key, not as nested field objects.
        assertEquals(Arrays.asList("title", "price"), form.getSections().get(0).getFields());
        assertTrue(form.hasDynamicTitle());
    }

    @Test
    public void savedFormValuesAreReadByTypeAndFillCopiesOfTheirFields() {
        JobSeekerProfileForm form = get("/job_seeker_profile/forms", "{'job_seeker_profile_form': {"
                + "'sections': [{'key': 'education', 'repeatable': true, 'fields': ['school', 'fee', 'level', 'end']}],"
                + "'fields': [{'type': 'text', 'key': 'school'}, {'type': 'money', 'key': 'fee'},"
                + " {'type': 'enum', 'key': 'level', 'values': [{'key': 'master', 'label': 'Master'}]},"
                + " {'type': 'date', 'key': 'end'}],"
                + "'repeatable_sections_data': [{'section_key': 'education', 'section_data': [["
                + " {'type': 'text', 'key': 'school', 'data': {'value': 'KTH'}},"
                + " {'type': 'money', 'key': 'fee', 'data': {'amount': 1200.5, 'currency': 'SEK'}},"
                + " {'type': 'enum', 'key': 'level', 'data': {'value': 'master'}},"
                + " {'type': 'date', 'key': 'end', 'data': {'value': '2015-06-01'}},"
                + " {'type': 'hologram', 'key': 'future'}]]}]},"
                + " 'job_seeker_profile': {'image': {'id': 'img-1'}, 'resume': {'id': 'cv-1'}}}",
                JobSeekerProfileResponse.class).getJobSeekerProfileForm();

        assertEquals("education", form.getRepeatableSectionsData().get(0).getSectionKey());
        // Section data is a list of items, each a list of values. get(0) is the first saved item.
        List<FormFieldValue> values = form.getRepeatableSectionsData().get(0).getSectionData().get(0);
        // The value with an unknown type is read as null, just as unknown fields are.
        assertNull(values.get(4));

        AdFormField[] filled = new AdFormField[4];
        for (int i = 0; i < filled.length; i++) {
            // Fields and values are paired by index, which relies on the values following the same
            // order as the fields: school, fee, level, end.
            filled[i] = FormFiledValueFactory.getCloneFormFieldWithData(form.getFields().get(i), values.get(i));
        }
        assertEquals("KTH", ((AdFormFieldText) filled[0]).getData().getValue());
        AdFormFieldMoney fee = (AdFormFieldMoney) filled[1];
        assertEquals(Double.valueOf(1200.5), fee.getData().getAmount());
        assertEquals("SEK", fee.getData().getCurrency());
        assertEquals("master", ((AdFormFieldEnum) filled[2]).getData().getValue());
        // The label "Master" comes from the form's field definition, which the copy keeps next to
        // the saved key.
        assertEquals("Master", ((AdFormFieldEnum) filled[2]).getValues()[0].getLabel());
        assertEquals("2015-06-01", ((AdFormFieldDate) filled[3]).getData().getValue());
        // The form's own field stays empty, so each repeated item gets its own copy.
        assertNull(((AdFormFieldText) form.getFields().get(0)).getData());
    }

    @Test
    public void serpFiltersAndSortOptionsAreReadByType() {
        Serp serp = get("/serp", "{'serp': {'results': [], 'filters': ["
                + "{'type': 'enum', 'key': 'condition', 'label': 'Condition',"
                + " 'values': [{'key': 'used', 'label': 'Used', 'count': 12}]},"
                + "{'type': 'money', 'key': 'price', 'label': 'Price', 'currencies': [{'key': 'SEK', 'label': 'kr'}]},"
                + "{'type': 'numeric', 'key': 'mileage', 'label': 'Mileage'},"
                + "{'type': 'hologram', 'key': 'future'}],"
                + " 'sort_options': ['date', 'price', 'distance'], 'sort_option': 'price', 'sort_order': 'asc'}}",
                GetSerp.class).getSerp();

        List<Filter> filters = serp.getFilters();
        EnumFilter condition = (EnumFilter) filters.get(0);
        assertEquals("condition", condition.getKey());
        assertEquals(Integer.valueOf(12), condition.getValues().get(0).getCount());
        assertEquals("kr", ((MoneyFilter) filters.get(1)).getCurrencies().get(0).getLabel());
        assertTrue(filters.get(2) instanceof NumericFilter);
        assertEquals("Mileage", filters.get(2).getLabel());
        // The filter with an unknown type gives null at its place in the list.
        assertNull(filters.get(3));

        // "distance" matches no SortOption and is read as null, so the list still has three
        // entries.
        assertEquals(Arrays.asList(SortOption.DATE, SortOption.PRICE, null), serp.getSortOptions());
        // Option and order are combined: "price" with "asc" gives PRICE_ASC.
        assertSame(GetSortOption.PRICE_ASC, GetSortOption.getGetSortOption(serp.getSortOption(), serp.getSortOrder()));
    }

    @Test
    public void adAndSubscriptionStatusesAreReadByKey() {
        List<SimpleAd> ads = get("/ads", "{'ads': [{'id': '1', 'status': 'pending_payment'},"
                + " {'id': '2', 'status': 'archived'}]}", GetAds.class).getSimpleAds();
        assertSame(SimpleAd.Status.PENDING_PAYMENT, ads.get(0).getStatus());
        // An unknown ad status falls back to UN_KNOWN. An unknown subscription status, checked
        // below, is read as null instead.
        assertSame(SimpleAd.Status.UN_KNOWN, ads.get(1).getStatus());

        List<GetAccountSubscriptions.Subscription> subscriptions = get("/account/subscriptions",
                "{'subscriptions': [{'status': 'expiring_soon', 'expires_at': '2030-01-31',"
                        + " 'membership': {'key': 'gold', 'name': 'Gold'}}, {'status': 'paused'}]}",
                GetAccountSubscriptions.class).getSubscriptions();
        assertSame(GetAccountSubscriptions.Subscription.Status.EXPIRING_SOON, subscriptions.get(0).getStatus());
        // The expires_at value comes back through getExpireAt, unparsed.
        assertEquals("2030-01-31", subscriptions.get(0).getExpireAt());
        assertEquals("Gold", subscriptions.get(0).getMembership().getName());
        assertNull(subscriptions.get(1).getStatus());
    }

    @Test
    public void sessionResponseCarriesTheTokenAndTheAccountValues() {
        // The response holds two top-level objects, a session and an account, each read into its
        // own model.
        SessionAccount sessionAccount = get("/sessions", "{'session': {'token': 'tok-1'}, 'account': {"
                + "'id': 'acc-7', 'pick_up_code': 'PUC-9', 'job_seeker_profile': true,"
                + "'login': {'email': 'anna@example.se', 'phone_number': '0701234567', 'has_password': true},"
                + "'profile': {'name': 'Anna', 'location': 11},"
                + "'recent_phone_numbers': [{'number': '0701234567', 'verified': true}]}}",
                SessionAccount.class);

        assertEquals("tok-1", sessionAccount.getSession().getToken());
        Account account = sessionAccount.getAccount();
        assertEquals("acc-7", account.getId());
        assertEquals("PUC-9", account.getPickUpCode());
        // The job_seeker_profile flag is read as a boolean.
        assertTrue(account.getJobSeekerProfile());
        assertEquals("anna@example.se", account.getLogin().getEmail());
        assertEquals("0701234567", account.getLogin().getPhoneNumber());
        assertTrue(account.getLogin().getHasPassword());
        assertEquals("Anna", account.getProfile().getName());
        assertEquals(Integer.valueOf(11), account.getProfile().getLocation());
        assertEquals("0701234567", account.getRecentPhoneNumbers().get(0).getNumber());
        assertTrue(account.getRecentPhoneNumbers().get(0).isVerified());
    }

    @Test
    public void requestBodiesAreWrittenWithTheApiNames() {
        Ad ad = new Ad();
        ad.setType(AdType.FOR_SALE);
        ad.setCategory(1020);
        ad.setLocation(11);
        ad.setImages(Collections.singletonList("img-1"));
        ad.setProperties(Arrays.<Property>asList(new TitleProperty("title", "Bike"),
                new MoneyProperty("price", 1500.0, "SEK", null, true)));
        ad.setContactCard(new ContactCard(new LinkedHashSet<>(Collections.singletonList("0701234567")),
                "anna@example.se"));
        ad.setBuyNowOptions(new Ad.BuyNowOptions(true));
        // A 201 with "{}" lets execute() finish without an error.
        answer(201, "{}");
        // The second PostAd argument is written as account_phone_numbers, next to the ad.
        new HttpRequest("/ads").post(new PostAd(ad, true)).execute();

        assertEquals("POST", sentMethod);
        assertTrue(sentContentType.startsWith("application/json"));
        // The bodies are compared as parsed JSON, so key order and spacing do not matter but array
        // order does.
        assertJson("{'account_phone_numbers': true, 'ad': {'type': 'for_sale', 'category': 1020, 'location': 11,"
                + " 'images': ['img-1'], 'properties': [{'type': 'title', 'key': 'title', 'value': 'Bike'},"
                + " {'type': 'money', 'key': 'price', 'amount': 1500.0, 'currency': 'SEK', 'negotiable': true}],"
                + " 'contact_card': {'phone_numbers': ['0701234567'], 'email': 'anna@example.se'},"
                + " 'buy_now_options': {'opt_in': true}}}", sentBody);

        answer(204, "");
        // The %s in the path is filled from the argument, giving /ads/ad-1. This DELETE also
        // carries a JSON body.
        new HttpRequest("/ads/%s", "ad-1")
                .delete(new DeleteAd(new DeleteAd.Ad(DeleteAd.Ad.Reason.SOLD_ELSEWHERE.getKey()))).execute();

        assertEquals("DELETE", sentMethod);
        assertEquals("/ads/ad-1", sentPath);
        assertJson("{'ad': {'reason': 'sold_elsewhere'}}", sentBody);
    }

    @Test
    public void failuresCarryTheStatusCodeOrZeroWhenNoResponseCame() {
        // A 404 with a body throws an HttpException carrying the code, not the IO subtype.
        answer(404, "{'error': 'not_found'}");
        try {
            new HttpRequest("/shops/%s", "none").get().execute();
            fail("a 404 must throw");
        } catch (HttpException e) {
            assertEquals(404, e.getCode());
            assertFalse(e instanceof HttpException.HttpIOException);
        }

        // With the server stopped, the request gets no response, so it throws HttpIOException with
        // code 0.
        server.stop(0);
        try {
            new HttpRequest("/account").get().execute();
            fail("a request that reaches no server must throw");
        } catch (HttpException e) {
            assertTrue(e instanceof HttpException.HttpIOException);
            assertEquals(0, e.getCode());
        }
    }

    private <T> T get(String path, String json, Class<T> model) {
        answer(200, json);
        // Each call answers 200 with the given JSON and reads the response into the requested
        // model.
        return new HttpRequest(path).get().execute().getModel(model);
    }

    private void answer(int code, String json) {
        answerCode = code;
        // Quotes are swapped so tests can write JSON inline, which means the test JSON cannot
        // contain an apostrophe.
        answerBody = json.replace('\'', '"');
    }

    private static void assertJson(String expected, String actual) {
        JsonParser parser = new JsonParser();
        // Both sides are parsed into JsonElements, whose equality ignores object key order and
        // formatting.
        assertEquals(parser.parse(expected.replace('\'', '"')), parser.parse(actual));
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // The body is read in 4096-byte chunks until end of stream, so a body of any length is
        // captured whole.
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        // The bytes are decoded as UTF-8, the charset the client's JSON is compared in.
        return out.toString("UTF-8");
    }
}
