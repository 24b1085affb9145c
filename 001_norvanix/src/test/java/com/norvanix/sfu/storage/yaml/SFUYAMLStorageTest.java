package com.norvanix.sfu.storage.yaml;

import com.norvanix.sdk.config.Config;
import com.norvanix.sfu.room.event.data.SFUMessageState;
import com.norvanix.sfu.storage.yaml.calendar.MeetingEvent;
import com.norvanix.sfu.storage.yaml.chat.Chat;
import com.norvanix.sfu.storage.yaml.chat.Message;
import com.norvanix.sfu.storage.yaml.chat.MessageStatus;
import com.norvanix.sfu.storage.yaml.chat.attachment.Attachment;
import com.norvanix.sfu.storage.yaml.chat.attachment.AttachmentPayload;
import com.norvanix.sfu.storage.yaml.chat.attachment.AttachmentType;
import com.norvanix.sfu.storage.yaml.chat.channel.ChannelSendPolicy;
import com.norvanix.sfu.storage.yaml.chat.channel.ChannelType;
import com.norvanix.sfu.storage.yaml.contacts.Contact;
import com.norvanix.sfu.storage.yaml.contacts.ContactInvite;
import com.norvanix.sfu.storage.yaml.providers.SFUYAMLStorage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class SFUYAMLStorageTest {
    @TempDir
    Path dir;

    private String file() {
        return dir.resolve("storage.yml").toString();
    }

    @Test
    void chatsMessagesAndAttachmentsSurviveRestart() throws Exception {
        SFUYAMLStorage storage = new SFUYAMLStorage(file());
        storage.createChat(new Chat("chat1", null, true, "alice"));
        storage.addMembersToChat("chat1", Arrays.asList("alice", "bob"));
        AttachmentPayload payload = new AttachmentPayload(3);
        payload.addData(new byte[]{1, 2, 3});
        Message message = new Message("m1", "alice", "hello", 10);
        message.getAttachments().add(new Attachment("a.bin", AttachmentType.file, payload));
        storage.addMessage("chat1", message);
        storage.markMessageRead("m1", "chat1", "bob");

        SFUYAMLStorage reloaded = new SFUYAMLStorage(file());
        assertEquals("Alice, Bob", reloaded.getChat("chat1").getName());
        assertEquals(Arrays.asList("alice", "bob"), reloaded.getChat("chat1").getMembers());
        assertEquals("hello", reloaded.getChat("chat1").getMessages().get("m1").getBody());
        assertEquals(SFUMessageState.FULL_DELIVERY_FULL_READ, reloaded.getMessageState("m1", "chat1"));
        assertEquals("m1", reloaded.getChats("bob").get("chat1").getLastReadMessageId());
        Path attachment = Paths.get(Config.getFullPath("conf/zclient/chats/chat1/m1/a.bin"));
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(attachment));

        reloaded.deleteChat("chat1");
        assertNull(new SFUYAMLStorage(file()).getChat("chat1"));
        assertFalse(Files.exists(attachment));
    }

    @Test
    void messageDeliveryStateFollowsRecipients() {
        SFUYAMLStorage storage = new SFUYAMLStorage(file());
        storage.createChat(new Chat("c", "team", false, "alice"));
        storage.addMembersToChat("c", Arrays.asList("alice", "bob", "carol"));
        storage.addMessage("c", new Message("m1", "alice", "one", 1));
        storage.addMessage("c", new Message("m2", "alice", "two", 2));
        assertEquals(SFUMessageState.NO_DELIVERY_NO_READ, storage.getMessageState("m2", "c"));
        assertTrue(storage.updateImMessageStatus("m2", "c", "bob", MessageStatus.DELIVERED));
        assertFalse(storage.updateImMessageStatus("m2", "c", "bob", MessageStatus.DELIVERED));
        assertEquals(SFUMessageState.PARTIAL_DELIVERY_NO_READ, storage.getMessageState("m2", "c"));
        assertTrue(storage.markMessageRead("m2", "c", "carol"));
        assertEquals(SFUMessageState.FULL_DELIVERY_PARTIAL_READ, storage.getMessageState("m2", "c"));
        Map<String, MessageStatus> all = Map.of("bob", MessageStatus.READ, "carol", MessageStatus.READ);
        assertTrue(storage.updateImMessageStatusBulk("m2", "c", all));
        assertEquals(SFUMessageState.FULL_DELIVERY_FULL_READ, storage.getMessageState("m2", "c"));

        storage.markMessageUnread("m2", "c", "carol");
        assertEquals("m1", storage.getChatInfo("carol", "c").getLastReadMessageId());
        assertEquals(SFUMessageState.FULL_DELIVERY_PARTIAL_READ, new SFUYAMLStorage(file()).getMessageState("m2", "c"));
        assertThrows(RuntimeException.class, () -> storage.markMessageUnread("nope", "c", "carol"));
        assertFalse(storage.updateImMessageStatus("nope", "c", "bob", MessageStatus.READ));
    }

    @Test
    void channelSendPolicyDecidesCanSend() {
        SFUYAMLStorage storage = new SFUYAMLStorage(file());
        storage.createChat(new Chat("news", "News", false, "alice", true, ChannelType.PUBLIC, ChannelSendPolicy.ADMIN, null));
        storage.addMembersToChat("news", Arrays.asList("alice", "bob", "carol"));
        assertTrue(storage.getChatInfo("alice", "news").isCanSend());
        assertFalse(storage.getChatInfo("bob", "news").isCanSend());

        storage.setChatSendPolicy("news", ChannelSendPolicy.ADMIN_AND_LIST);
        storage.addChannelSendPermissionListMember("news", "bob");
        assertTrue(storage.getChats("bob").get("news").isCanSend());
        assertFalse(storage.getChats("carol").get("news").isCanSend());
        storage.removeChannelSendPermissionListMember("news", "bob");
        assertFalse(new SFUYAMLStorage(file()).getChatInfo("bob", "news").isCanSend());

        storage.setChatSendPolicy("news", ChannelSendPolicy.EVERYONE);
        assertTrue(storage.getChatInfo("carol", "news").isCanSend());
        assertEquals(ChannelSendPolicy.EVERYONE, storage.getChatInfo("carol", "news").getChannelSendPolicy());
        assertEquals(1, storage.getPublicChannels().size());

        storage.createChat(new Chat("secret", "Secret", false, "alice", true, ChannelType.PRIVATE, ChannelSendPolicy.EVERYONE, null));
        assertEquals(1, storage.getPublicChannels().size());
        assertThrows(RuntimeException.class, () -> storage.createChat(new Chat("news", "again")));
    }

    @Test
    void membersRenameAndChatInfo() {
        SFUYAMLStorage storage = new SFUYAMLStorage(file());
        storage.createChat(new Chat("c", null, true, "alice"));
        storage.addMemberToChat("c", "alice");
        storage.addMemberToChat("c", "bob");
        assertEquals("Alice, Bob", storage.getChat("c").getName());
        storage.removeMemberFromChat("c", "bob");
        assertEquals("Alice", storage.getChat("c").getName());
        assertTrue(storage.getChats("bob").isEmpty());

        storage.renameChat("c", "Mine");
        storage.addMemberToChat("c", "carol");
        assertEquals("Mine", new SFUYAMLStorage(file()).getChat("c").getName());

        storage.getChatInfo("carol", "c").setFavourite(true);
        storage.updateChatInfo("carol", "c", storage.getChatInfo("carol", "c"));
        assertTrue(new SFUYAMLStorage(file()).getChats("carol").get("c").getFavourite());
        assertNull(storage.getChatInfo("nobody", "c").getId());
    }

    @Test
    void contactsAndFavourites() {
        SFUYAMLStorage storage = new SFUYAMLStorage(file());
        ContactInvite invite = new ContactInvite("alice", "bob");
        storage.addContact("alice", new Contact("bob", false, invite));
        storage.addContact("bob", new Contact("alice", false, invite));
        assertThrows(IllegalArgumentException.class, () -> storage.confirmContact(new ContactInvite("alice", "nobody")));
        storage.confirmContact(invite);
        assertTrue(storage.addContactToFavourites("alice", "bob"));
        assertFalse(storage.addContactToFavourites("alice", "carol"));

        SFUYAMLStorage reloaded = new SFUYAMLStorage(file());
        Contact bob = reloaded.getContacts("alice").get("bob");
        assertTrue(bob.isConfirmed());
        assertTrue(bob.isFavourite());
        assertEquals("alice", bob.getInvite().getFrom());
        assertTrue(reloaded.getContacts("bob").get("alice").isConfirmed());
        assertTrue(reloaded.removeContactFromFavourites("alice", "bob"));
        assertFalse(reloaded.getContacts("alice").get("bob").isFavourite());

        reloaded.removeContact("alice", "bob");
        assertTrue(new SFUYAMLStorage(file()).getContacts("alice").isEmpty());
        assertTrue(reloaded.getContacts("nobody").isEmpty());
    }

    @Test
    void meetingsAreStoredPerUser() {
        SFUYAMLStorage storage = new SFUYAMLStorage(file());
        MeetingEvent meeting = new MeetingEvent("e1", "Standup", "daily", 1000, 2000, true, "123", true, false, true, false);
        storage.setMeeting("alice", meeting);
        storage.add(new UserStorage("dave", new com.norvanix.sfu.storage.yaml.calendar.Calendar(), new java.util.HashMap<>()));

        SFUYAMLStorage reloaded = new SFUYAMLStorage(file());
        MeetingEvent stored = reloaded.get("alice").getCalendar().getEvent("e1");
        assertEquals("Standup", stored.getTitle());
        assertEquals(2000, stored.getEndTime());
        assertEquals("123", stored.getAccessCode());
        assertTrue(stored.isWaitingRoom());
        assertNotNull(reloaded.get("dave"));

        reloaded.removeMeeting("alice", new MeetingEvent("e1", null, null, 0, 0, false, null, false, false, false, false));
        List<?> none = List.copyOf(new SFUYAMLStorage(file()).get("alice").getCalendar().getEvents().values());
        assertTrue(none.isEmpty());
    }
}
