/*
 * Exercises the NVS mock by round-tripping values through handles and checking the error code
 * carried by each NativeIOException it throws. Every key, namespace and partition name goes in as
 * NUL-terminated bytes from name(), and assertCode pairs a call with the code it must fail with.
 * Each test opens its own namespace, so keys set in one test do not change another's reads.
 */
package com.espressif.esp_idf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import ej.sni.NativeIOException;

import java.io.IOException;

import org.junit.Test;
import org.junit.function.ThrowingRunnable;

public class NvsTest {

	/**
	 * Appends the NUL a C string ends with and encodes in the platform's default charset, so
	 * "hello" becomes 6 bytes.
	 */
	private static byte[] name(String name) {
		return (name + '\0').getBytes();
	}

	/**
	 * Fails unless the call throws NativeIOException, then compares its carried code, not its
	 * message.
	 */
	private static void assertCode(int code, ThrowingRunnable call) {
		assertEquals(code, assertThrows(NativeIOException.class, call).getErrorCode());
	}

	@Test
	public void openGivesReadOnlyAndReadWriteHandlesOnOneNamespace() throws IOException {
		int rw = nvs.nvs_open_from_partition(name("part"), name("open"), nvs.NVS_READWRITE);
		int ro = nvs.nvs_open_from_partition(name("part"), name("open"), nvs.NVS_READONLY);
		// Here the read-write handle is negative and the read-only one is not.
		assertTrue(rw < 0 && ro >= 0);
		nvs.nvs_set_i32(rw, name("k"), 7);
		assertEquals(7, nvs.nvs_get_i32(ro, name("k")));
		assertTrue(nvs.nvs_open(name("open"), nvs.NVS_READONLY) >= 0);
	}

	@Test
	public void integersOfEveryTypeReadBack() throws IOException {
		int h = nvs.nvs_open(name("integers"), nvs.NVS_READWRITE);
		nvs.nvs_set_i8(h, name("i8"), (byte) -8);
		nvs.nvs_set_u8(h, name("u8"), (byte) 0xFF);
		nvs.nvs_set_i16(h, name("i16"), (short) -16);
		nvs.nvs_set_u16(h, name("u16"), (short) 0xFFFF);
		nvs.nvs_set_i32(h, name("i32"), -32);
		// Unsigned values travel in Java's signed types of the same width: 0xFFFFFFFF is the int
		// -1, and the reads convert back with toUnsignedInt or toUnsignedLong.
		nvs.nvs_set_u32(h, name("u32"), 0xFFFFFFFF);
		nvs.nvs_set_i64(h, name("i64"), Long.MIN_VALUE);
		nvs.nvs_set_u64(h, name("u64"), -1L);
		assertEquals(-8, nvs.nvs_get_i8(h, name("i8")));
		assertEquals(0xFF, Byte.toUnsignedInt(nvs.nvs_get_u8(h, name("u8"))));
		assertEquals(-16, nvs.nvs_get_i16(h, name("i16")));
		assertEquals(0xFFFF, Short.toUnsignedInt(nvs.nvs_get_u16(h, name("u16"))));
		assertEquals(-32, nvs.nvs_get_i32(h, name("i32")));
		assertEquals(0xFFFFFFFFL, Integer.toUnsignedLong(nvs.nvs_get_u32(h, name("u32"))));
		assertEquals(Long.MIN_VALUE, nvs.nvs_get_i64(h, name("i64")));
		assertEquals(-1L, nvs.nvs_get_u64(h, name("u64")));
		// Setting an existing key replaces its value.
		nvs.nvs_set_i32(h, name("i32"), 5);
		assertEquals(5, nvs.nvs_get_i32(h, name("i32")));
	}

	@Test
	public void stringReadsBackAfterSizeQuery() throws IOException {
		int h = nvs.nvs_open(name("strings"), nvs.NVS_READWRITE);
		nvs.nvs_set_str(h, name("s"), name("hello"));
		// A null buffer with length 0 asks only for the size, which counts the NUL: 5 letters plus
		// 1 gives 6.
		int length = nvs.nvs_get_str(h, name("s"), null, 0);
		assertEquals(6, length);
		byte[] out = new byte[length];
		assertEquals(length, nvs.nvs_get_str(h, name("s"), out, length));
		assertArrayEquals(name("hello"), out);
	}

	@Test
	public void blobStoresOnlyItsLength() throws IOException {
		int h = nvs.nvs_open(name("blobs"), nvs.NVS_READWRITE);
		// The length argument, not the array, sets what is stored: 3 of the 4 bytes.
		nvs.nvs_set_blob(h, name("b"), new byte[] { 1, 2, 3, 4 }, 3);
		byte[] out = new byte[nvs.nvs_get_blob(h, name("b"), null, 0)];
		nvs.nvs_get_blob(h, name("b"), out, out.length);
		assertArrayEquals(new byte[] { 1, 2, 3 }, out);
		// A larger buffer still gets back the stored length, 3, not its own 8.
		assertEquals(3, nvs.nvs_get_blob(h, name("b"), new byte[8], 8));
	}

	@Test
	public void eraseKeyAndEraseAll() throws IOException {
		int h = nvs.nvs_open(name("erase"), nvs.NVS_READWRITE);
		nvs.nvs_set_i8(h, name("a"), (byte) 1);
		nvs.nvs_set_i8(h, name("b"), (byte) 2);
		nvs.nvs_erase_key(h, name("a"));
		assertCode(nvs.ESP_ERR_NVS_NOT_FOUND, () -> nvs.nvs_get_i8(h, name("a")));
		assertEquals(2, nvs.nvs_get_i8(h, name("b")));
		nvs.nvs_erase_all(h);
		assertEquals(0, nvs.nvs_get_used_entry_count(h));
	}

	@Test
	public void commitKeepsValues() throws IOException {
		int h = nvs.nvs_open(name("commit"), nvs.NVS_READWRITE);
		nvs.nvs_set_i16(h, name("c"), (short) 3);
		nvs.nvs_commit(h);
		// A fresh read-only handle on the same namespace sees the value committed through the
		// first.
		assertEquals(3, nvs.nvs_get_i16(nvs.nvs_open(name("commit"), nvs.NVS_READONLY), name("c")));
	}

	@Test
	public void closedHandleIsInvalid() throws IOException {
		int h = nvs.nvs_open(name("close"), nvs.NVS_READWRITE);
		nvs.nvs_set_i8(h, name("k"), (byte) 1);
		nvs.nvs_close(h);
		// Once closed, the handle is refused for reads, writes and commit alike.
		assertCode(nvs.ESP_ERR_NVS_INVALID_HANDLE, () -> nvs.nvs_get_i8(h, name("k")));
		assertCode(nvs.ESP_ERR_NVS_INVALID_HANDLE, () -> nvs.nvs_set_i8(h, name("k"), (byte) 2));
		assertCode(nvs.ESP_ERR_NVS_INVALID_HANDLE, () -> nvs.nvs_commit(h));
	}

	@Test
	public void usedEntryCountFollowsSetsAndErases() throws IOException {
		int h = nvs.nvs_open(name("count"), nvs.NVS_READWRITE);
		// Starts from an empty namespace, so the count reflects only the sets below.
		nvs.nvs_erase_all(h);
		nvs.nvs_set_i8(h, name("a"), (byte) 1);
		nvs.nvs_set_str(h, name("b"), name("x"));
		nvs.nvs_set_str(h, name("b"), name("y"));
		// Setting "b" twice replaces it rather than adding an entry, so two keys give 2.
		assertEquals(2, nvs.nvs_get_used_entry_count(h));
	}

	@Test
	public void checkedMistakesGiveTheirCodes() throws IOException {
		int rw = nvs.nvs_open(name("mistakes"), nvs.NVS_READWRITE);
		int ro = nvs.nvs_open(name("mistakes"), nvs.NVS_READONLY);
		nvs.nvs_set_i8(rw, name("plain"), (byte) 1);
		// The key's file is a plain file, so it cannot be opened as a namespace.
		assertCode(nvs.ESP_ERR_NVS_INVALID_NAME, () -> nvs.nvs_open(name("mistakes/plain"), nvs.NVS_READWRITE));
		assertCode(nvs.ESP_ERR_NVS_INVALID_NAME, () -> nvs.nvs_open_from_partition(name("nvs"), name("mistakes/plain"), nvs.NVS_READONLY));

		// A read-only handle is refused for every call that would change the store, commit
		// included.
		assertCode(nvs.ESP_ERR_NVS_READ_ONLY, () -> nvs.nvs_set_u64(ro, name("k"), 1L));
		assertCode(nvs.ESP_ERR_NVS_READ_ONLY, () -> nvs.nvs_set_blob(ro, name("k"), new byte[1], 1));
		assertCode(nvs.ESP_ERR_NVS_READ_ONLY, () -> nvs.nvs_erase_key(ro, name("plain")));
		assertCode(nvs.ESP_ERR_NVS_READ_ONLY, () -> nvs.nvs_erase_all(ro));
		assertCode(nvs.ESP_ERR_NVS_READ_ONLY, () -> nvs.nvs_commit(ro));

		// An absent key gives NOT_FOUND for reads, the size query included, and for erasing.
		assertCode(nvs.ESP_ERR_NVS_NOT_FOUND, () -> nvs.nvs_get_u32(ro, name("missing")));
		assertCode(nvs.ESP_ERR_NVS_NOT_FOUND, () -> nvs.nvs_get_str(ro, name("missing"), null, 0));
		assertCode(nvs.ESP_ERR_NVS_NOT_FOUND, () -> nvs.nvs_get_blob(ro, name("missing"), new byte[1], 1));
		assertCode(nvs.ESP_ERR_NVS_NOT_FOUND, () -> nvs.nvs_erase_key(rw, name("missing")));
	}
}
