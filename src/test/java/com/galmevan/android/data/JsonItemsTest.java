package com.galmevan.android.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.provider.CallLog;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsonItemsTest {

    @Test
    public void callLogItemReadsTheServerKeysAndWritesThemBack() throws Exception {
        JSONObject server = new JSONObject("{\"id\":\"c-17\",\"call_id\":\"CA42\",\"address\":\"+441234567890\","
                + "\"name\":\"Ann\",\"duration\":65,\"date\":1700000000000,\"type\":\"missed\",\"unread\":1,\"new\":true}");

        CallLogItem item = CallLogItem.fromJSON(server);
        assertEquals("c-17", item.getYeloId());
        assertEquals("CA42", item.getSid());
        assertEquals(CallLog.Calls.MISSED_TYPE, item.getCallType());
        assertEquals(Integer.valueOf(65), item.getDuration());

        item.setId(9L);
        JSONObject written = item.toJSON();
        assertTrue(written.getBoolean("call"));
        assertEquals(9L, written.getLong("id"));
        assertEquals("missed", written.getString("type"));
        assertEquals(1700000000000L, written.getLong("date"));

        CallLogItem again = CallLogItem.fromJSON(written);
        assertEquals("9", again.getYeloId());
        assertEquals(item.getAddress(), again.getAddress());
        assertEquals(item.getUnread(), again.getUnread());
    }

    @Test
    public void callLogItemWithoutAYeloIdEqualsNothingAndNamesItselfByAddress() throws Exception {
        CallLogItem item = new CallLogItem();
        item.setAddress("+15550001");
        assertFalse(item.equals(item));
        assertEquals("+15550001", item.toJSON().getString("name"));
        // an unknown type string is read as an outgoing call
        assertEquals(CallLog.Calls.OUTGOING_TYPE, CallLogItem.fromJSON(new JSONObject("{\"type\":\"x\"}")).getCallType());
    }

    @Test
    public void smsItemRoundTripKeepsTheId() throws Exception {
        JSONObject server = new JSONObject("{\"id\":31,\"msg\":\"hello\",\"address\":\"+15550002\",\"date\":5,"
                + "\"type\":2,\"thread\":7,\"unread\":3,\"sent\":true,\"protocol\":\"sms\",\"status\":\"ok\"}");

        SmsItem item = SmsItem.fromJSON(server);
        assertEquals(31L, (long) item.getId());
        assertEquals("sms", item.getType());

        JSONObject written = item.toJSON();
        assertTrue(written.getBoolean("sms"));
        SmsItem again = SmsItem.fromJSON(written);
        assertEquals(31L, (long) again.getId());
        assertEquals("hello", again.getMsg());
        assertEquals(Integer.valueOf(3), again.getUnread());
        assertEquals(7L, again.toJSON().getLong("thread"));
        assertTrue(again.toJSON().getBoolean("sent"));
    }
}
