/*
 * Round-trips app models through Json.toJson and Json.fromJson and checks that they come back
 * equal. The first test saves request filters as a JSON string inside a Query and reloads
 * search-result filters, relying on decoding that restores each element's subtype. The second test
 * saves account parts and checks that equals also notices a changed value.
 */
package se.bratato.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

import se.bratato.api.models.AdType;
import se.bratato.api.models.request.Query;
import se.bratato.api.models.response.Account;
import se.bratato.api.models.response.EnumFilter;
import se.bratato.api.models.response.Filter;
import se.bratato.api.models.response.Login;
import se.bratato.api.models.response.MoneyFilter;
import se.bratato.api.models.response.NumericFilter;
import se.bratato.api.models.response.PhoneNumber;
import se.bratato.api.models.response.Profile;
import se.bratato.api.models.response.Session;
import se.bratato.api.models.response.SessionAccount;
import se.bratato.api.models.response.SortOption;
import se.bratato.api.models.response.SortOrder;

/**
 * What the app saves through {@link Json} (intent extras and the account files) comes back as it was.
 */
public class JsonTest {

    @Test
    public void searchFiltersSurviveSaveAndReloadInsideTheSavedQuery() {
        List<se.bratato.api.models.request.Filter> selected = Arrays.asList(
                new se.bratato.api.models.request.EnumFilter(Arrays.asList("used", "new"), "condition"),
                new se.bratato.api.models.request.MoneyFilter(100, 5000, "SEK", "price"),
                new se.bratato.api.models.request.NumericFilter(1.5, null, "mileage"));
        // Filters sit in the query as an already encoded JSON string, so reloading decodes twice:
        // once for the query, then again for its filter array.
        Query query = new Query().setType(AdType.FOR_RENT).setSort(SortOption.PRICE).setOrder(SortOrder.ASC)
                                 .setFilters(Json.toJson(selected.toArray()));

        Query reloaded = Json.fromJson(Json.toJson(query), Query.class);
        // assertSame holds because an enum decodes to its single constant instance.
        assertSame(SortOption.PRICE, reloaded.getSort());
        assertSame(SortOrder.ASC, reloaded.getOrder());
        assertSame(AdType.FOR_RENT, reloaded.getType());
        // The cast below works only because decoding into the base Filter array restores each
        // element's subtype, in the original order.
        se.bratato.api.models.request.Filter[] filters =
                Json.fromJson(reloaded.getFilters(), se.bratato.api.models.request.Filter[].class);
        se.bratato.api.models.request.EnumFilter condition = (se.bratato.api.models.request.EnumFilter) filters[0];
        assertEquals("condition", condition.getKey());
        assertEquals(Arrays.asList("used", "new"), condition.getValues());
        // The money and numeric filters are compared with equals, which for the numeric one
        // includes its null upper bound.
        assertEquals(selected.get(1), filters[1]);
        assertEquals("price", filters[1].getKey());
        assertEquals(selected.get(2), filters[2]);

        // Single quotes are swapped for double quotes to keep the JSON readable inside a Java
        // string; the type field decides which subclass each element becomes, as the instanceof
        // check shows.
        List<Filter> serpFilters = Arrays.asList(Json.fromJson(("[{'type': 'enum', 'key': 'condition', 'label': 'Condition',"
                + " 'values': [{'key': 'used', 'label': 'Used', 'count': 12}]},"
                + " {'type': 'money', 'key': 'price', 'currencies': [{'key': 'SEK', 'label': 'kr'}]},"
                + " {'type': 'numeric', 'key': 'mileage', 'label': 'Mileage'}]").replace('\'', '"'), Filter[].class));
        Filter[] reloadedSerpFilters = Json.fromJson(Json.toJson(serpFilters.toArray()), Filter[].class);
        assertEquals(serpFilters.get(0), reloadedSerpFilters[0]);
        assertEquals("Condition", reloadedSerpFilters[0].getLabel());
        assertEquals("kr", ((MoneyFilter) reloadedSerpFilters[1]).getCurrencies().get(0).getLabel());
        assertTrue(reloadedSerpFilters[2] instanceof NumericFilter);
        assertEquals("mileage", reloadedSerpFilters[2].getKey());
    }

    @Test
    public void storedAccountValuesComeBackEqualAndChangesAreSeen() {
        Account account = Json.fromJson(("{'session': {'token': 'tok-1'}, 'account': {"
                + "'login': {'email': 'anna@example.se', 'phone_number': '0701234567', 'has_password': true},"
                + "'profile': {'name': 'Anna', 'location': 11},"
                + "'recent_phone_numbers': [{'number': '0701234567', 'verified': true}]}}").replace('\'', '"'),
                SessionAccount.class).getAccount();
        Profile profile = account.getProfile();
        Login login = account.getLogin();
        Session session = Json.fromJson("{\"token\": \"tok-1\"}", Session.class);

        // Each part is checked on its own, which needs equals to compare field by field.
        assertEquals(profile, Json.fromJson(Json.toJson(profile), Profile.class));
        assertEquals(login, Json.fromJson(Json.toJson(login), Login.class));
        assertEquals(session, Json.fromJson(Json.toJson(session), Session.class));
        // The recent numbers are saved as an array and reloaded through PhoneNumber[] to check
        // that the number and the verified flag survive.
        PhoneNumber[] phoneNumbers = Json.fromJson(Json.toJson(account.getRecentPhoneNumbers().toArray()),
                PhoneNumber[].class);
        assertEquals("0701234567", phoneNumbers[0].getNumber());
        assertTrue(phoneNumbers[0].isVerified());

        // The account manager tells its listeners only when a stored value differs from the new one.
        assertNotEquals(profile, Json.fromJson("{\"name\": \"Anna\", \"location\": 12}", Profile.class));
        // Replacing true with false flips has_password so that the reloaded login differs in that
        // field.
        assertNotEquals(login, Json.fromJson(Json.toJson(login).replace("true", "false"), Login.class));
        assertNotEquals(session, Json.fromJson("{\"token\": \"tok-2\"}", Session.class));
    }
}
