/*
 * Runs the chat service under Robolectric against a live XMPP server with a second, far-end
 * account. One test has the far end echo each incoming message with a "re: " prefix, sends "hello"
 * from the app and polls the chat provider for both the sent row and the reply. The other stores a
 * pending outgoing image message before the service starts and expects the far end to receive it
 * after login. Each test sets far and service itself, so tearDown can end both.
 */
package com.lanterio.im;

import static com.lanterio.im.ChatHost.chats;
import static com.lanterio.ActivatedApp.until;

import android.content.ContentValues;

import com.lanterio.im.data.ChatProvider;
import com.lanterio.im.data.ChatProvider.ChatConstants;
import com.lanterio.im.service.XMPPService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.chat2.ChatManager;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import standin.StandInRule;

/** The chat service against the real XMPP server: login, a message to a second account and its reply. */
@RunWith(RobolectricTestRunner.class)
public class XMPPServiceTest {
    @ClassRule
    public static final StandInRule standIn = ChatHost.standIn();

    private ServiceController<XMPPService> service;
    private XMPPTCPConnection far;

    @Before
    public void setUp() {
        // Sends Robolectric's log output to standard output so service logs appear in the test
        // run.
        org.robolectric.shadows.ShadowLog.stream = System.out;
        ChatHost.host();
    }

    @After
    public void tearDown() {
        ChatHost.end(far, service);
    }

    @Test
    public void messageToSecondAccount_replyLandsInChatProvider() throws Exception {
        far = ChatHost.farEnd("85291112222");
        // The echo listener is registered before the chat service starts, so it is in place for
        // the app's first message.
        ChatManager.getInstanceFor(far).addIncomingListener((from, message, chat) -> {
            try {
                chat.send("re: " + message.getBody());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        service = ChatHost.startChat();
        String jid = "85291112222@" + ChatHost.DOMAIN;
        XMPPService.getInstance().sendMessage(jid, "hello");
        // Accepts a read value of 1 or 2 on the outgoing row, not a single state.
        until("sent", () -> chats("jid=? AND from_me=1 AND read IN (1,2) AND message='hello'", jid) == 1);
        until("reply stored", () -> chats("jid=? AND from_me=0 AND message='re: hello'", jid) == 1);
    }

    @Test
    public void pictureUploadedWhileLoggedOut_sentAfterLogin() throws Exception {
        far = ChatHost.farEnd("85291112222");
        List<String> received = new CopyOnWriteArrayList<>();
        ChatManager.getInstanceFor(far).addIncomingListener((from, message, chat) -> received.add(message.getBody()));
        String jid = "85291112222@" + ChatHost.DOMAIN;
        // A pending outgoing image row whose file status is already completed, so once logged in
        // the service only has to send the message body.
        ContentValues row = new ContentValues();
        row.put(ChatConstants.JID, jid);
        row.put(ChatConstants.DIRECTION, ChatConstants.OUTGOING);
        row.put(ChatConstants.DELIVERY_STATUS, ChatConstants.DS_PENDING);
        row.put(ChatConstants.MESSAGE, "[image]pic/01/a.jpg[image]");
        row.put(ChatConstants.PACKET_ID, "pending1");
        row.put(ChatConstants.DATE, System.currentTimeMillis());
        row.put(ChatConstants.FILE_TYPE, ChatConstants.FILE_TYPE_IMAGE);
        row.put(ChatConstants.FILE_STATUS, ChatConstants.FILE_STATUS_COMPLETED);
        RuntimeEnvironment.getApplication().getContentResolver().insert(ChatProvider.CONTENT_URI, row);
        service = ChatHost.startChat();
        // The far end must receive the stored message text exactly as it was written to the row.
        until("sent after login", () -> received.contains("[image]pic/01/a.jpg[image]"));
    }
}
