package com.espressif.esp_idf;

import com.is2t.hil.HIL;

import ej.sni.NativeIOException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.Map;

/**
 * Mock of the NVS key-value API over the host file system: each namespace is a directory, and each
 * key is a file holding its value. Handles map to directories in a static map, so all callers
 * share one table.
 */
public class nvs {

	/**
	 * Each error code is this base plus an offset, e.g. ESP_ERR_NVS_NOT_FOUND = 0x1100 + 0x02 =
	 * 0x1102. Generic file failures are reported as esp_err.ESP_FAIL instead.
	 */
	private static final int ESP_ERR_NVS_BASE = 0x1100;
	/**
	 * Storage handle was not opened
	 */
	public static final int ESP_ERR_NVS_NOT_INITIALIZED = (ESP_ERR_NVS_BASE + 0x01);
	/**
	 * Requested key does not exist
	 */
	public static final int ESP_ERR_NVS_NOT_FOUND = (ESP_ERR_NVS_BASE + 0x02);
	/**
	 * Type mismatch between stored key and requested type
	 */
	public static final int ESP_ERR_NVS_TYPE_MISMATCH = (ESP_ERR_NVS_BASE + 0x03);
	/**
	 * Storage handle is opened as read only
	 */
	public static final int ESP_ERR_NVS_READ_ONLY = (ESP_ERR_NVS_BASE + 0x04);
	/**
	 * There are not enough resources to complete the operation
	 */
	public static final int ESP_ERR_NVS_NOT_ENOUGH_SPACE = (ESP_ERR_NVS_BASE + 0x05);
	/**
	 * Namespace name was not allowed
	 */
	public static final int ESP_ERR_NVS_INVALID_NAME = (ESP_ERR_NVS_BASE + 0x06);
	public static final int ESP_ERR_NVS_INVALID_HANDLE = (ESP_ERR_NVS_BASE + 0x07);
	public static final int ESP_ERR_NVS_REMOVE_FAILED = (ESP_ERR_NVS_BASE + 0x08);
	public static final int ESP_ERR_NVS_KEY_TOO_LONG = (ESP_ERR_NVS_BASE + 0x09);
	public static final int ESP_ERR_NVS_PAGE_FULL = (ESP_ERR_NVS_BASE + 0x0a);
	public static final int ESP_ERR_NVS_INVALID_STATE = (ESP_ERR_NVS_BASE + 0x0b);
	public static final int ESP_ERR_NVS_INVALID_LENGTH = (ESP_ERR_NVS_BASE + 0x0c);
	public static final int ESP_ERR_NVS_NO_FREE_PAGES = (ESP_ERR_NVS_BASE + 0x0d);
	public static final int ESP_ERR_NVS_VALUE_TOO_LONG = (ESP_ERR_NVS_BASE + 0x0e);
	/**
	 * Partition with specified name is not found in the partition table
	 */
	public static final int ESP_ERR_NVS_PART_NOT_FOUND = (ESP_ERR_NVS_BASE + 0x0f);
	public static final int ESP_ERR_NVS_NEW_VERSION_FOUND = (ESP_ERR_NVS_BASE + 0x10);
	public static final int ESP_ERR_NVS_XTS_ENCR_FAILED = (ESP_ERR_NVS_BASE + 0x11);
	public static final int ESP_ERR_NVS_XTS_DECR_FAILED = (ESP_ERR_NVS_BASE + 0x12);
	public static final int ESP_ERR_NVS_XTS_CFG_FAILED = (ESP_ERR_NVS_BASE + 0x13);
	public static final int ESP_ERR_NVS_XTS_CFG_NOT_FOUND = (ESP_ERR_NVS_BASE + 0x14);
	public static final int ESP_ERR_NVS_ENCR_NOT_SUPPORTED = (ESP_ERR_NVS_BASE + 0x15);
	public static final int ESP_ERR_NVS_KEYS_NOT_INITIALIZED = (ESP_ERR_NVS_BASE + 0x16);
	public static final int ESP_ERR_NVS_CORRUPT_KEY_PART = (ESP_ERR_NVS_BASE + 0x17);
	public static final int ESP_ERR_NVS_CONTENT_DIFFERS = (ESP_ERR_NVS_BASE + 0x18);

	public static final int NVS_READONLY = 0;
	public static final int NVS_READWRITE = 1;

	/**
	 * Ends in a NUL like caller-supplied names, because getMachineLocalFile drops the last byte of
	 * every name array.
	 */
	private static final byte[] DEFAULT_PARTITION = new byte[] { 'n', 'v', 's', 0x00 };

	private static final String MOCK_FS_ROOT_PROPERTY = "com.microej.enki.nvs.mock.root.dir";
	private static final String DEFAULT_MOCK_FS_ROOT = "/nvs";

	/**
	 * Read once at class load, so changing the property later has no effect.
	 */
	private static final String WORKING_DIR = System.getProperty(MOCK_FS_ROOT_PROPERTY, DEFAULT_MOCK_FS_ROOT);

	/**
	 * Read-only handles count up from 0 and read-write handles count down from -1. The sign alone
	 * tells setters whether writing is allowed. Ids are never reused, even after nvs_close.
	 */
	private static int NextDirectoryReadId = 0;
	private static int NextDirectoryWriteId = -1;
	private static Map<Integer, File> OpenedDirectories = new HashMap<>();

	/**
	 * Open non-volatile storage with a given namespace handle_out
	 * 
	 * @param namespace       Namespace name string
	 * @param open_mode       NVS_READWRITE or NVS_READONLY. The namespace
	 *                        directory is created if it does not exist yet.
	 * @return
	 * @throws IOException
	 */
	public static int nvs_open(byte[] namespace, int open_mode) throws IOException {
		File dir = getMachineLocalFile(DEFAULT_PARTITION, namespace);

		// An existing plain file with the namespace name cannot act as a directory. The mkdirs
		// result is not checked.
		if (dir.exists()) {
			if (dir.isFile()) {
				throw new NativeIOException(ESP_ERR_NVS_INVALID_NAME, null);
			}
		} else {
			dir.mkdirs();
		}

		// The mode test is against NVS_READONLY only, so any other open_mode value gives a
		// writable handle.
		int id = (open_mode == NVS_READONLY) ? NextDirectoryReadId++ : NextDirectoryWriteId--;
		OpenedDirectories.put(id, dir);
		return id;
	}

	/**
	 * Open non-volatile storage with a given namespace from specified partition.
	 * 
	 * @param part_name
	 * @param namespace
	 * @param open_mode
	 * @return
	 * @throws IOException
	 */
	public static int nvs_open_from_partition(byte[] part_name, byte[] namespace, int open_mode) throws IOException {
		// Same steps as nvs_open, with the partition name taken from the caller instead of the
		// default.
		File dir = getMachineLocalFile(part_name, namespace);

		if (dir.exists()) {
			if (dir.isFile()) {
				throw new NativeIOException(ESP_ERR_NVS_INVALID_NAME, null);
			}
		} else {
			dir.mkdirs();
		}

		int id = (open_mode == NVS_READONLY) ? NextDirectoryReadId++ : NextDirectoryWriteId--;
		OpenedDirectories.put(id, dir);
		return id;
	}

	/**
	 * Set i8 value for given key
	 * 
	 * @param handle
	 * @param key
	 * @param value
	 * @throws IOException
	 */
	public static void nvs_set_i8(int handle, byte[] key, byte value) throws IOException {
		// Checked before the map lookup, so any non-negative handle, open or not, is reported as
		// ESP_ERR_NVS_READ_ONLY rather than ESP_ERR_NVS_INVALID_HANDLE.
		if (handle >= 0) {
			throw new NativeIOException(ESP_ERR_NVS_READ_ONLY, null);
		}
		File dir = OpenedDirectories.get(handle);
		if (dir == null) {
			throw new NativeIOException(ESP_ERR_NVS_INVALID_HANDLE, null);
		}
		
		// The key's last byte is dropped as its NUL terminator; an empty key array makes the
		// String constructor throw. FileOutputStream truncates an existing file, so a set replaces
		// the previous value.
		try (var writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(new File(dir, new String(key, 0, key.length - 1)))))){
			// Values are stored as decimal text. Unsigned types use the signed Java value with the
			// same bits, e.g. u8 255 arrives as byte -1, is stored as "-1" and parses back to -1.
			writer.write(Byte.toString(value));
			writer.flush();
		} catch (IOException e) {
			throw new NativeIOException(esp_err.ESP_FAIL, e.getMessage());
		}
	}

	/**
	 * Set u8 value for given key
	 * 
	 * @param handle
	 * @param key
	 * @param value
	 * @throws IOException
	 */
	public static void nvs_set_u8(int handle, byte[] key, byte value) throws IOException {
		if (handle >= 0) {
			throw new NativeIOException(ESP_ERR_NVS_READ_ONLY, null);
		}
		File dir = OpenedDirectories.get(handle);
		if (dir == null) {
			throw new NativeIOException(ESP_ERR_NVS_INVALID_HANDLE, null);
		}
		
		try (var writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(new File(dir, new String(key, 0, key.length - 1)))))){
			// Same signed text encoding as nvs_set_i8, so u8 and i8 files can be read by either
			// getter.
			writer.write(Byte.toString(value));
			writer.flush();
		} catch (IOException e) {
			throw new NativeIOException(esp_err.ESP_FAIL, e.getMessage());
		}
	}

	/**
	 * Set i16 value for given key
	 * 
	 * @param handle
	 * @param key
	 * @param value
	 * @throws IOException
	 */
	public static void nvs_set_i16(int handle, byte[] key, short value) throws IOException {
		if (handle >= 0) {
			throw new NativeIOException(ESP_ERR_NVS_READ_ONLY, null);
		}
		File dir = OpenedDirectories.get(handle);
		if (dir == null) {
			throw new NativeIOException(ESP_ERR_NVS_INVALID_HANDLE, null);
		}
		
		try (var writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(new File(dir, new String(key, 0, key.length - 1)))))){
			writer.write(Short.toString(value));
			writer.flush();
		} catch (IOException e) {
			throw new NativeIOException(esp_err.ESP_FAIL, e.getMessage());
		}
	}

	/**
	 * Set u16 value for given key
	 * 
	 * @param handle
	 * @param key
	 * @param value
	 * @throws IOException
	 */
	public static void nvs_set_u16(int handle, byte[] key, short value) throws IOException {
		if (handle >= 0) {
			throw new NativeIOException(ESP_ERR_NVS_READ_ONLY, null);
		}
		File dir = OpenedDirectories.get(handle);
		if (dir == null) {
			throw new NativeIOException(ESP_ERR_NVS_INVALID_HANDLE, null);
		}
		
		try (var writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(new File(dir, new String(key, 0, key.length - 1)))))){
			writer.write(Short.toString(value));
			writer.flush();
		} catch (IOException e) {
			throw new NativeIOException(esp_err.ESP_FAIL, e.getMessage());
		}
	}

	/**
	 * Set i32 value for given key
	 * 
	 * @param handle
	 * @param key
	 * @param value
	 * @throws IOException
	 */
	public static void nvs_set_i32(int handle, byte[] key, int value) throws IOException {
		if (handle >= 0) {
			throw new NativeIOException(ESP_ERR_NVS_READ_ONLY, null);
		}
		File dir = OpenedDirectories.get(handle);
		if (dir == null) {
			throw new NativeIOException(ESP_ERR_NVS_INVALID_HANDLE, null);
		}
		
		try (var writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(new File(dir, new String(key, 0, key.length - 1)))))){
			writer.write(Integer.toString(value));
			writer.flush();
		} catch (IOException e) {
			throw new NativeIOException(esp_err.ESP_FAIL, e.getMessage());
		}
	}

	/**
	 * Set u32 value for given key
	 * 
	 * @param handle
	 * @param key
	 * @param value
	 * @throws IOException
	 */
	public static void nvs_set_u32(int handle, byte[] key, int value) throws IOException {
		if (handle >= 0) {
			throw new NativeIOException(ESP_ERR_NVS_READ_ONLY, null);
		}
		File dir = OpenedDirectories.get(handle);
		if (dir == null) {
			throw new NativeIOException(ESP_ERR_NVS_INVALID_HANDLE, null);
		}
		
		try (var writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(new File(dir, new String(key, 0, key.length - 1)))))){
			writer.write(Integer.toString(value));
			writer.flush();
		} catch (IOException e) {
			throw new NativeIOException(esp_err.ESP_FAIL, e.getMessage());
		}
	}

	/**
	 * Set i64 value for given key
	 * 
	 * @param handle
	 * @param key
	 * @param value
	 * @throws IOException
	 */
	public static void nvs_set_i64(int handle, byte[] key, long value) throws IOException {
		if (handle >= 0) {
			throw new NativeIOException(ESP_ERR_NVS_READ_ONLY, null);
		}
		File dir = OpenedDirectories.get(handle);
		if (dir == null) {
			throw new NativeIOException(ESP_ERR_NVS_INVALID_HANDLE, null);
		}
		
		try (var writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(new File(dir, new String(key, 0, key.length - 1)))))){
			writer.write(Long.toString(value));
			writer.flush();
		} catch (IOException e) {
			throw new NativeIOException(esp_err.ESP_FAIL, e.getMessage());
		}
	}

	/**
	 * Set u64 value for given key
	 * 
	 * @param handle
	 * @param key
	 * @param value
	 * @throws IOException
	 */
	public static void nvs_set_u64(int handle, byte[] key, long value) throws IOException {
		if (handle >= 0) {
			throw new NativeIOException(ESP_ERR_NVS_READ_ONLY, null);
		}
		File dir = OpenedDirectories.get(handle);
		if (dir == null) {
			throw new NativeIOException(ESP_ERR_NVS_INVALID_HANDLE, null);
		}
		
		try (var writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(new File(dir, new String(key, 0, key.length - 1)))))){
			writer.write(Long.toString(value));
			writer.flush();
		} catch (IOException e) {
			throw new NativeIOException(esp_err.ESP_FAIL, e.getMessage());
		}
	}

	/**
	 * Set string for given key.
	 * 
	 * @param handle
	 * @param key
	 * @param value
	 * @throws IOException
	 */
	public static void nvs_set_str(int handle, byte[] key, byte[] value) throws IOException {
		if (handle >= 0) {
			throw new NativeIOException(ESP_ERR_NVS_READ_ONLY, null);
		}
		File dir = OpenedDirectories.get(handle);
		if (dir == null) {
			throw new NativeIOException(ESP_ERR_NVS_INVALID_HANDLE, null);
		}
		
		try (var writer = new FileOutputStream(new File(dir, new String(key, 0, key.length - 1)))){
			// The whole array is written unchanged, including any terminator the caller included.
			// nvs_get_str returns exactly these bytes.
			writer.write(value);
			writer.flush();
		} catch (IOException e) {
			throw new NativeIOException(esp_err.ESP_FAIL, e.getMessage());
		}
	}

	/**
	 * Set variable length binary value for given key.
	 * 
	 * @param handle
	 * @param key
	 * @param blob
	 * @param length Length of binary value to store, in bytes.
	 * @throws IOException
	 */
	public static void nvs_set_blob(int handle, byte[] key, byte[] blob, int length) throws IOException {
		if (handle >= 0) {
			throw new NativeIOException(ESP_ERR_NVS_READ_ONLY, null);
		}
		File dir = OpenedDirectories.get(handle);
		if (dir == null) {
			throw new NativeIOException(ESP_ERR_NVS_INVALID_HANDLE, null);
		}
		
		try (var writer = new FileOutputStream(new File(dir, new String(key, 0, key.length - 1)));){
			// Only the first length bytes of blob are stored.
			writer.write(blob, 0, length);
			writer.flush();
		} catch (IOException e) {
			throw new NativeIOException(esp_err.ESP_FAIL, e.getMessage());
		}
	}

	/**
	 * Get i8 value for given key
	 * 
	 * @param handle
	 * @param key
	 * @return <ul>
	 *         <li>ESP_ERR_NVS_NOT_FOUND key not found</li>
	 *         <li>ESP_ERR_NVS_INVALID_HANDLE handle is closed</li>
	 *         </ul>
	 */
	public static byte nvs_get_i8(int handle, byte[] key) throws IOException {
		// Getters accept read-only and read-write handles alike; only the map lookup is checked.
		File dir = OpenedDirectories.get(handle);
		if (dir == null) {
			throw new NativeIOException(ESP_ERR_NVS_INVALID_HANDLE, null);
		}
		
		try (var reader = new BufferedReader(new InputStreamReader(new FileInputStream(new File(dir, new String(key, 0, key.length - 1)))))){
			// An empty or non-numeric file, or a number outside the type's range, is a type mismatch.
			return Byte.parseByte(reader.readLine());
		} catch (FileNotFoundException e) {
			throw new NativeIOException(ESP_ERR_NVS_NOT_FOUND, e.getMessage());
		} catch (NumberFormatException e) {
			throw new NativeIOException(ESP_ERR_NVS_TYPE_MISMATCH, e.getMessage());
		} catch (IOException e) {
			throw new NativeIOException(esp_err.ESP_FAIL, e.getMessage());
		}
	}

	/**
	 * Get u8 value for given key
	 * 
	 * @param handle
	 * @param key
	 * @return <ul>
	 *         <li>ESP_ERR_NVS_NOT_FOUND key not found</li>
	 *         <li>ESP_ERR_NVS_INVALID_HANDLE handle is closed</li>
	 *         </ul>
	 */
	public static byte nvs_get_u8(int handle, byte[] key) throws IOException {
		File dir = OpenedDirectories.get(handle);
		if (dir == null) {
			throw new NativeIOException(ESP_ERR_NVS_INVALID_HANDLE, null);
		}
		
		try (var reader = new BufferedReader(new InputStreamReader(new FileInputStream(new File(dir, new String(key, 0, key.length - 1)))))){
			return Byte.parseByte(reader.readLine());
		} catch (FileNotFoundException e) {
			throw new NativeIOException(ESP_ERR_NVS_NOT_FOUND, e.getMessage());
		} catch (NumberFormatException e) {
			throw new NativeIOException(ESP_ERR_NVS_TYPE_MISMATCH, e.getMessage());
		} catch (IOException e) {
			throw new NativeIOException(esp_err.ESP_FAIL, e.getMessage());
		}
	}

	/**
	 * Get i16 value for given key
	 * 
	 * @param handle
	 * @param key
	 * @return <ul>
	 *         <li>ESP_ERR_NVS_NOT_FOUND key not found</li>
	 *         <li>ESP_ERR_NVS_INVALID_HANDLE handle is closed</li>
	 *         </ul>
	 */
	public static short nvs_get_i16(int handle, byte[] key) throws IOException {
		File dir = OpenedDirectories.get(handle);
		if (dir == null) {
			throw new NativeIOException(ESP_ERR_NVS_INVALID_HANDLE, null);
		}
		
		try (var reader = new BufferedReader(new InputStreamReader(new FileInputStream(new File(dir, new String(key, 0, key.length - 1)))))){
			return Short.parseShort(reader.readLine());
		} catch (FileNotFoundException e) {
			throw new NativeIOException(ESP_ERR_NVS_NOT_FOUND, e.getMessage());
		} catch (NumberFormatException e) {
			throw new NativeIOException(ESP_ERR_NVS_TYPE_MISMATCH, e.getMessage());
		} catch (IOException e) {
			throw new NativeIOException(esp_err.ESP_FAIL, e.getMessage());
		}
	}

	/**
	 * Get u16 value for given key
	 * 
	 * @param handle
	 * @param key
	 * @return <ul>
	 *         <li>ESP_ERR_NVS_NOT_FOUND key not found</li>
	 *         <li>ESP_ERR_NVS_INVALID_HANDLE handle is closed</li>
	 *         </ul>
	 */
	public static short nvs_get_u16(int handle, byte[] key) throws IOException {
		File dir = OpenedDirectories.get(handle);
		if (dir == null) {
			throw new NativeIOException(ESP_ERR_NVS_INVALID_HANDLE, null);
		}
		
		try (var reader = new BufferedReader(new InputStreamReader(new FileInputStream(new File(dir,new String(key, 0, key.length - 1)))))){
			return Short.parseShort(reader.readLine());
		} catch (FileNotFoundException e) {
			throw new NativeIOException(ESP_ERR_NVS_NOT_FOUND, e.getMessage());
		} catch (NumberFormatException e) {
			throw new NativeIOException(ESP_ERR_NVS_TYPE_MISMATCH, e.getMessage());
		} catch (IOException e) {
			throw new NativeIOException(esp_err.ESP_FAIL, e.getMessage());
		}
	}

	/**
	 * Get i32 value for given key
	 * 
	 * @param handle
	 * @param key
	 * @return <ul>
	 *         <li>ESP_ERR_NVS_NOT_FOUND key not found</li>
	 *         <li>ESP_ERR_NVS_INVALID_HANDLE handle is closed</li>
	 *         </ul>
	 */
	public static int nvs_get_i32(int handle, byte[] key) throws IOException {
		File dir = OpenedDirectories.get(handle);
		if (dir == null) {
			throw new NativeIOException(ESP_ERR_NVS_INVALID_HANDLE, null);
		}
		
		try (var reader = new BufferedReader(new InputStreamReader(new FileInputStream(new File(dir, new String(key, 0, key.length - 1)))))){
			return Integer.parseInt(reader.readLine());
		} catch (FileNotFoundException e) {
			throw new NativeIOException(ESP_ERR_NVS_NOT_FOUND, e.getMessage());
		} catch (NumberFormatException e) {
			throw new NativeIOException(ESP_ERR_NVS_TYPE_MISMATCH, e.getMessage());
		} catch (IOException e) {
			throw new NativeIOException(esp_err.ESP_FAIL, e.getMessage());
		}
	}

	/**
	 * Get u32 value for given key
	 * 
	 * @param handle
	 * @param key
	 * @return <ul>
	 *         <li>ESP_ERR_NVS_NOT_FOUND key not found</li>
	 *         <li>ESP_ERR_NVS_INVALID_HANDLE handle is closed</li>
	 *         </ul>
	 */
	public static int nvs_get_u32(int handle, byte[] key) throws IOException {
		File dir = OpenedDirectories.get(handle);
		if (dir == null) {
			throw new NativeIOException(ESP_ERR_NVS_INVALID_HANDLE, null);
		}
		
		try (var reader = new BufferedReader(new InputStreamReader(new FileInputStream(new File(dir, new String(key, 0, key.length - 1)))))){
			return Integer.parseInt(reader.readLine());
		} catch (FileNotFoundException e) {
			throw new NativeIOException(ESP_ERR_NVS_NOT_FOUND, e.getMessage());
		} catch (NumberFormatException e) {
			throw new NativeIOException(ESP_ERR_NVS_TYPE_MISMATCH, e.getMessage());
		} catch (IOException e) {
			throw new NativeIOException(esp_err.ESP_FAIL, e.getMessage());
		}
	}

	/**
	 * Get i64 value for given key
	 * 
	 * @param handle
	 * @param key
	 * @return <ul>
	 *         <li>ESP_ERR_NVS_NOT_FOUND key not found</li>
	 *         <li>ESP_ERR_NVS_INVALID_HANDLE handle is closed</li>
	 *         </ul>
	 */
	public static long nvs_get_i64(int handle, byte[] key) throws IOException {
		File dir = OpenedDirectories.get(handle);
		if (dir == null) {
			throw new NativeIOException(ESP_ERR_NVS_INVALID_HANDLE, null);
		}
		
		try (var reader = new BufferedReader(new InputStreamReader(new FileInputStream(new File(dir, new String(key, 0, key.length - 1)))))){
			return Long.parseLong(reader.readLine());
		} catch (FileNotFoundException e) {
			throw new NativeIOException(ESP_ERR_NVS_NOT_FOUND, e.getMessage());
		} catch (NumberFormatException e) {
			throw new NativeIOException(ESP_ERR_NVS_TYPE_MISMATCH, e.getMessage());
		} catch (IOException e) {
			throw new NativeIOException(esp_err.ESP_FAIL, e.getMessage());
		}
	}

	/**
	 * Get u64 value for given key
	 * 
	 * @param handle
	 * @param key
	 * @return <ul>
	 *         <li>ESP_ERR_NVS_NOT_FOUND key not found</li>
	 *         <li>ESP_ERR_NVS_INVALID_HANDLE handle is closed</li>
	 *         </ul>
	 */
	public static long nvs_get_u64(int handle, byte[] key) throws IOException {
		File dir = OpenedDirectories.get(handle);
		if (dir == null) {
			throw new NativeIOException(ESP_ERR_NVS_INVALID_HANDLE, null);
		}
		
		try (var reader = new BufferedReader(new InputStreamReader(new FileInputStream(new File(dir, new String(key, 0, key.length - 1)))))){
			return Long.parseLong(reader.readLine());
		} catch (FileNotFoundException e) {
			throw new NativeIOException(ESP_ERR_NVS_NOT_FOUND, e.getMessage());
		} catch (NumberFormatException e) {
			throw new NativeIOException(ESP_ERR_NVS_TYPE_MISMATCH, e.getMessage());
		} catch (IOException e) {
			throw new NativeIOException(esp_err.ESP_FAIL, e.getMessage());
		}
	}

	/**
	 * Get string value for given key
	 * 
	 * @param handle
	 * @param key
	 * @param out_value If this is null, the number of stored bytes is returned.
	 * @return <ul>
	 *         <li>ESP_ERR_NVS_NOT_FOUND key not found</li>
	 *         <li>ESP_ERR_NVS_INVALID_HANDLE handle is closed</li>
	 *         </ul>
	 */
	public static int nvs_get_str(int handle, byte[] key, byte[] out_value, int length) throws IOException {
		File dir = OpenedDirectories.get(handle);
		if (dir == null) {
			throw new NativeIOException(ESP_ERR_NVS_INVALID_HANDLE, null);
		}
		
		try (var reader = new FileInputStream(new File(dir, new String(key, 0, key.length - 1)));){
			// A null buffer is a size query. available() on a freshly opened file is its length,
			// e.g. 6 for a stored "hello" plus its NUL.
			if (out_value == null) {
				return reader.available();
			}
			// The number of bytes read is returned; it is less than length when the value is shorter.
			length = reader.readNBytes(out_value, 0, length);
		} catch (FileNotFoundException e) {
			throw new NativeIOException(ESP_ERR_NVS_NOT_FOUND, e.getMessage());
		} catch (IOException e) {
			throw new NativeIOException(esp_err.ESP_FAIL, e.getMessage());
		}
		// Reached only after a read into a non-null buffer, because the size query returns from
		// inside the try.
		HIL.getInstance().flushContent(out_value);
		return length;
	}

	/**
	 * Get a variable length binary value for given key
	 * 
	 * @param handle
	 * @param key
	 * @param out_value `out_value` can be set to null to query the required buffer
	 *                  length for loading the blob.
	 * @param length
	 * @return <ul>
	 *         <li>ESP_ERR_NVS_NOT_FOUND key not found</li>
	 *         <li>ESP_ERR_NVS_INVALID_HANDLE handle is closed</li>
	 *         </ul>
	 */
	public static int nvs_get_blob(int handle, byte[] key, byte[] out_value, int length) throws IOException {
		File dir = OpenedDirectories.get(handle);
		if (dir == null) {
			throw new NativeIOException(ESP_ERR_NVS_INVALID_HANDLE, null);
		}

		try (FileInputStream reader = new FileInputStream(new File(dir, new String(key, 0, key.length - 1)));){
			// Same size-query convention as nvs_get_str.
			if (out_value == null) {
				return reader.available();
			}
			length = reader.readNBytes(out_value, 0, length);
		} catch (FileNotFoundException e) {
			throw new NativeIOException(ESP_ERR_NVS_NOT_FOUND, e.getMessage());
		} catch (IOException e) {
			throw new NativeIOException(esp_err.ESP_FAIL, e.getMessage());
		}
		HIL.getInstance().flushContent(out_value);
		return length;
	}

	/**
	 * Erase key-value pair with given key name.
	 * 
	 * @param handle
	 * @param key
	 * @return <ul>
	 *         <li>ESP_ERR_NVS_READ_ONLY storage handle was opened as read only</li>
	 *         <li>ESP_ERR_NVS_NOT_FOUND key not found</li>
	 *         <li>ESP_FAIL key-value pair was found but cannot be erased</li>
	 *         </ul>
	 */
	public static void nvs_erase_key(int handle, byte[] key) throws IOException {
		if (handle >= 0) {
			throw new NativeIOException(ESP_ERR_NVS_READ_ONLY, null);
		}
		File dir = OpenedDirectories.get(handle);
		if (dir == null) {
			throw new NativeIOException(ESP_ERR_NVS_INVALID_HANDLE, null);
		}
		File file = new File(dir, new String(key, 0, key.length - 1));
		// An explicit check is needed because File.delete only returns false, which cannot tell a
		// missing key from a failed deletion.
		if (!file.exists()) {
			throw new NativeIOException(ESP_ERR_NVS_NOT_FOUND, null);
		}
		
		if (!file.delete()) {
			throw new NativeIOException(esp_err.ESP_FAIL, null);
		}
	}

	/**
	 * Erase all key-value pairs in a namespace
	 * 
	 * @param handle
	 * @return <ul>
	 *         <li>ESP_ERR_NVS_READ_ONLY storage handle was opened as read only</li>
	 *         <li>ESP_FAIL key-value pair was found but cannot be erased</li>
	 *         </ul>
	 * @throws IOException
	 */
	public static void nvs_erase_all(int handle) throws IOException {
		if (handle >= 0) {
			throw new NativeIOException(ESP_ERR_NVS_READ_ONLY, null);
		}
		File dir = OpenedDirectories.get(handle);
		if (dir == null) {
			throw new NativeIOException(ESP_ERR_NVS_INVALID_HANDLE, null);
		}
		
		// Files deleted before a failure stay deleted. A subdirectory that still holds entries
		// cannot be deleted and stops the loop with ESP_FAIL.
		for (File file : dir.listFiles()) {
			if (!file.delete()) {
				throw new NativeIOException(esp_err.ESP_FAIL, null);
			}
		}
	}

	/**
	 * Write any pending changes to non-volatile storage
	 * 
	 * @param handle
	 * @return <ul>
	 *         <li>ESP_ERR_NVS_READ_ONLY storage handle was opened as read only</li>
	 *         </ul>
	 */
	public static void nvs_commit(int handle) throws IOException {
		// Each set writes, flushes and closes its file before returning, so there is nothing to
		// flush here. The handle checks keep the same errors as a real commit.
		if (handle >= 0) {
			throw new NativeIOException(ESP_ERR_NVS_READ_ONLY, null);
		}
		File dir = OpenedDirectories.get(handle);
		if (dir == null) {
			throw new NativeIOException(ESP_ERR_NVS_INVALID_HANDLE, null);
		}
		// Nothing to do here.
	}

	/**
	 * Close the storage handle and free any allocated resources.
	 * 
	 * @param handle
	 */
	public static void nvs_close(int handle) {
		// Closing an unknown or already closed handle does nothing. Later calls with a closed
		// handle get ESP_ERR_NVS_INVALID_HANDLE, or ESP_ERR_NVS_READ_ONLY from setters given a
		// non-negative handle.
		OpenedDirectories.remove(handle);
	}

	/**
	 * Get the number of used entries.
	 * 
	 * @param handle
	 * @return
	 * @throws IOException
	 */
	public static long nvs_get_used_entry_count(int handle) throws IOException {
		File dir = OpenedDirectories.get(handle);
		if (dir == null) {
			throw new NativeIOException(ESP_ERR_NVS_INVALID_HANDLE, null);
		}
		// Counts every directory entry, so any non-key file or subdirectory placed there is
		// counted too.
		return dir.list().length;
	}

	/**
	 * Returns the file associated to the given namespace and partition.
	 * 
	 * @param namespace The namespace.
	 * @return The file.
	 */
	private static File getMachineLocalFile(byte[] partition, byte[] namespace) {
		// Builds an absolute path "/partition/namespace" from the NUL-terminated names, e.g. "nvs"
		// and "cfg" give "/nvs/cfg".
		StringBuilder builder = new StringBuilder();
		builder.append(File.separatorChar);
		builder.append(new String(partition, 0, partition.length - 1));
		builder.append(File.separatorChar);
		builder.append(new String(namespace, 0, namespace.length - 1));
		String partitionPath = builder.toString();

		File directory = new File(partitionPath);
		try {
			// Canonicalizing collapses ".." segments, so a namespace like "../x" resolves to "/x"
			// and stays under WORKING_DIR. If canonicalization throws, the unresolved path is
			// kept.
			partitionPath = directory.getCanonicalPath();
			if (partitionPath.startsWith("/..")) {
				directory = new File(partitionPath);
				partitionPath = directory.getCanonicalPath();
			}
		} catch (IOException e) {
			// Ignore
		}
		// Keeps everything from the first separator on, which drops any drive prefix the canonical
		// path may carry.
		partitionPath = partitionPath.substring(partitionPath.indexOf(File.separatorChar));
		// With the default root, partition "nvs" and namespace "cfg" end up at "/nvs/nvs/cfg".
		partitionPath = WORKING_DIR + partitionPath;
		return new File(partitionPath);
	}
}
