/*
 * Feeds JSON replies to several view models and asserts that each keeps one list object that is
 * patched in place. The first test checks that an empty reply empties the list for the customer,
 * saved customer, address and mail view models; the second traces HistoryViewModel through first
 * load, same-size, longer, shorter, empty and invalid replies.
 */
package com.galtatia.acservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The view models keep one list and patch it in place by index on each reply.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewModelMergeTest {

    private static String rows(String... times) {
        // Builds a JSON array with one object per time, whose period is its index; rows("a", "b")
        // gives [{"time":"a","period":0},{"time":"b","period":1}].
        StringBuilder json = new StringBuilder("[");
        for (int i = 0; i < times.length; i++) {
            json.append(i == 0 ? "" : ",").append("{\"time\":\"").append(times[i]).append("\",\"period\":").append(i).append('}');
        }
        return json.append(']').toString();
    }

    private static String times(List<History> histories) {
        // Joins the times with spaces so the list's contents and order compare as one string, such
        // as "e f g".
        StringBuilder text = new StringBuilder();
        for (History history : histories) {
            text.append(history.getTime()).append(' ');
        }
        return text.toString().trim();
    }

    /** One row with every field the customer, saved customer and address lists read. */
    private static final String ROW = "[{\"aliasname\":\"Siam Hotel\",\"apikey\":\"K\",\"country\":\"Thailand\","
            + "\"province\":\"Bangkok\",\"district\":\"Pathumwan\",\"subdistrict\":\"Lumphini\",\"address\":\"99 Road\","
            + "\"latitude\":13.7,\"longitude\":100.5,\"blocked\":false,\"addressPermission\":true,\"devicePermission\":true,"
            + "\"otherLocations\":true,\"address_id\":\"1\",\"address_default\":\"1\",\"address_permission\":true}]";

    /** One row, then an empty reply: the same list object is left empty. */
    private static void emptiedInPlace(String row, Consumer<String> reply, Supplier<List<?>> list) {
        reply.accept(row);
        List<?> rows = list.get();
        assertEquals(1, rows.size());
        reply.accept("[]");
        // The list is fetched again after the empty reply, and must be the same object, now with
        // size zero.
        assertSame(rows, list.get());
        assertEquals(0, rows.size());
    }

    @Test
    public void anEmptyReplyEmptiesTheCustomerSavedCustomerAddressAndMailListsInPlace() {
        CustomerListViewModel customers = new CustomerListViewModel();
        emptiedInPlace(ROW, customers::createServiceList, customers::getCustomerLists);
        SavedCustomerListViewModel saved = new SavedCustomerListViewModel();
        emptiedInPlace(ROW, saved::createServiceList, saved::getCustomerLists);
        AddressViewModel addresses = new AddressViewModel();
        emptiedInPlace(ROW, addresses::createAddressList, addresses::getAddressProfile);
        MailHeadersInfoViewModel mail = new MailHeadersInfoViewModel();
        emptiedInPlace("[{\"msgno\":1,\"unseen\":\"U\",\"answered\":\" \",\"fromaddress\":\"Siam Hotel\","
                + "\"replyaddress\":\"CUSSIAMHOTEL0001\",\"date\":\"Sun, 5 May 2024\",\"subject\":\"Noise\"}]",
                mail::createHeadersInfo, mail::getMailHeadersInfos);
    }

    @Test
    public void firstLoadSameLongerShorterAndEmptyReplies() {
        HistoryViewModel viewModel = new HistoryViewModel();
        viewModel.createHistory(rows("a", "b"));
        List<History> list = viewModel.getHistories();
        assertEquals("a b", times(list));

        viewModel.createHistory(rows("c", "d"));
        assertEquals("c d", times(viewModel.getHistories()));
        // Same list object after the second reply, now reading "c d"; later checks use the first
        // reference, so they only pass if the list is patched in place.
        assertSame(list, viewModel.getHistories());

        viewModel.createHistory(rows("e", "f", "g"));
        assertEquals("e f g", times(list));

        viewModel.createHistory(rows("h"));
        // A shorter reply trims the list: three rows become one, "h".
        assertEquals("h", times(list));

        // Unlike the lists in the first test, the history keeps its last rows on an empty reply.
        viewModel.createHistory("[]");
        assertEquals("h", times(list));

        // Unparseable JSON also leaves the list and its contents untouched.
        viewModel.createHistory("not json");
        assertEquals("h", times(list));
        assertSame(list, viewModel.getHistories());
    }
}
