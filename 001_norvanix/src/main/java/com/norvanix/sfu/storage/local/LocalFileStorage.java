/*
 * Keeps chat attachments as files under a chats directory in the configured conf/zclient path,
 * with one directory per chat id, one subdirectory per message id and one file per attachment
 * name. Every path is built by resolveInChats, so an element that leaves the chats tree is
 * rejected. Writing and deleting are synchronized on the shared instance and log IOExceptions
 * instead of throwing them. Reading opens a read-only RandomAccessFile and lets
 * FileNotFoundException reach the caller.
 */
package com.norvanix.sfu.storage.local;

import com.norvanix.sdk.config.Config;
import com.norvanix.sfu.storage.yaml.chat.attachment.Attachment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Local file storage. Currently used only to store chat files
 */
public class LocalFileStorage {
	private static Logger log = LoggerFactory.getLogger("SFUFileStorage");
	private static String STORAGE_DIR = Config.getFullPath("conf/zclient");
	private static String CHATS_DIR = STORAGE_DIR + "/chats/";
	private static String READ_MODE = "r";
	private static LocalFileStorage instance = null;

	private LocalFileStorage() {
	}

	public static LocalFileStorage getInstance() {
		if (instance == null) {
			instance = new LocalFileStorage();
		}
		return instance;
	}

	/**
	 * Resolves and normalizes each part against the path built so far. A part that climbs out,
	 * such as "../x", or one that leaves the path unchanged, such as ".", raises
	 * FileNotFoundException. A null part becomes the name "null".
	 */
	private static Path resolveInChats(String... parts) throws FileNotFoundException {
		try {
			Path current = Paths.get(CHATS_DIR).toAbsolutePath().normalize();
			for (String part : parts) {
				Path next = current.resolve(String.valueOf(part)).normalize();
				if (!next.startsWith(current) || next.equals(current)) {
					throw new FileNotFoundException("Invalid path element " + part);
				}
				current = next;
			}
			return current;
		} catch (InvalidPathException e) {
			throw new FileNotFoundException("Invalid path: " + e.getMessage());
		}
	}

	public synchronized void createChat(String chatId) {
		try {
			File f = resolveInChats(chatId).toFile();
			f.mkdirs();
		} catch (IOException e) {
			log.error("Failed to create chat directory " + chatId, e);
		}
	}

	public synchronized void deleteChat(String chatId) {
		try {
			// Walks the whole chat tree and deletes in reverse path order, so children go before
			// their parent directory and each directory is already empty when its turn comes.
			Files.walk(resolveInChats(chatId))
					.sorted(Comparator.reverseOrder())
					.map(Path::toFile)
					.forEach(File::delete);
		} catch (IOException e) {
			log.error("Failed to delete chat directory " + chatId, e);
		}
	}

	public synchronized void addMessageAttachment(String chatId, String messageId, Attachment attachment) {
		try {
			File path = resolveInChats(chatId, messageId).toFile();
			File file = resolveInChats(chatId, messageId, attachment.getName()).toFile();
			if (!path.exists()) {
				path.mkdirs();
			}
			Files.write(file.toPath(), attachment.getPayload().getData());
		} catch (IOException e) {
			log.error("Failed to write attachment " + attachment.getName() + " ; message " + messageId + " ; chat " + chatId, e);
		}
	}

	public RandomAccessFile getChatMessageAttachment(String chatId, String messageId, String fileName) throws FileNotFoundException {
		return new RandomAccessFile(resolveInChats(chatId, messageId, fileName).toFile(), READ_MODE);
	}
}
