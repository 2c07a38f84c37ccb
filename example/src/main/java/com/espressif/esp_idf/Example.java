/*
 * Runs one pass through the mocked NVS and OTA calls and prints what each returns. The NVS part
 * writes through a read-write handle and reads back through a read-only handle on the same
 * namespace, then closes both; the OTA part writes an image to the next slot, makes it the boot
 * slot and restarts.
 */
package com.espressif.esp_idf;

import ej.sni.NativeIOException;

import java.io.IOException;
import java.util.Arrays;

/**
 * Does the simulator's part for one application on the simulated board: each native call goes to
 * the mock's static method of the same name, and each result is printed.
 */
public class Example {

	public static void main(String[] args) throws IOException {
		int rw = nvs.nvs_open(name("example"), nvs.NVS_READWRITE);
		int ro = nvs.nvs_open(name("example"), nvs.NVS_READONLY);
		System.out.println("nvs_open: read-write handle " + rw + ", read-only handle " + ro);

		nvs.nvs_set_i32(rw, name("count"), 42);
		nvs.nvs_set_u16(rw, name("port"), (short) 65535);
		System.out.println("nvs_get_i32 count: " + nvs.nvs_get_i32(ro, name("count")));
		System.out.println("nvs_get_u16 port: " + Short.toUnsignedInt(nvs.nvs_get_u16(ro, name("port"))));

		nvs.nvs_set_str(rw, name("greeting"), name("hello"));
		// The size query counts the NUL, so the buffer fits it and the print takes length - 1
		// characters to drop it.
		int length = nvs.nvs_get_str(ro, name("greeting"), null, 0);
		byte[] greeting = new byte[length];
		nvs.nvs_get_str(ro, name("greeting"), greeting, length);
		System.out.println("nvs_get_str greeting: " + length + " bytes, \"" + new String(greeting, 0, length - 1) + "\"");

		nvs.nvs_set_blob(rw, name("blob"), new byte[] { 1, 2, 3, 4 }, 4);
		// Sized by a null query, which gives the 4 bytes stored above.
		byte[] blob = new byte[nvs.nvs_get_blob(ro, name("blob"), null, 0)];
		nvs.nvs_get_blob(ro, name("blob"), blob, blob.length);
		System.out.println("nvs_get_blob blob: " + Arrays.toString(blob));

		System.out.println("nvs_get_used_entry_count: " + nvs.nvs_get_used_entry_count(rw));
		nvs.nvs_erase_key(rw, name("port"));
		// Erasing the key set above lowers the count by one.
		System.out.println("nvs_erase_key port, then nvs_get_used_entry_count: " + nvs.nvs_get_used_entry_count(rw));
		nvs.nvs_commit(rw);
		try {
			// A write through the read-only handle throws NativeIOException; its code is printed
			// in hex.
			nvs.nvs_set_i32(ro, name("count"), 0);
		} catch (NativeIOException e) {
			System.out.println("nvs_set_i32 through the read-only handle: error 0x" + Integer.toHexString(e.getErrorCode()));
		}
		nvs.nvs_close(ro);
		nvs.nvs_close(rw);

		// From 0 the mock picks the slot after the running one: 1 while the factory slot 0 runs, 2
		// once slot 1 has been booted.
		int partition = esp_ota_ops.esp_ota_get_next_update_partition(0);
		System.out.println("esp_ota_get_next_update_partition: " + partition);
		byte[] image = new byte[256];
		// A 256-byte image, zero apart from the magic byte 0xE9 at the start, written below in two
		// halves of 128.
		image[0] = (byte) 0xE9;
		System.out.println("esp_ota_begin: " + esp_ota_ops.esp_ota_begin(partition, esp_ota_ops.OTA_SIZE_UNKNOWN));
		System.out.println("esp_ota_write first chunk: " + esp_ota_ops.esp_ota_write(image, 0, 128));
		System.out.println("esp_ota_write second chunk: " + esp_ota_ops.esp_ota_write(image, 128, 128));
		System.out.println("esp_ota_end: " + esp_ota_ops.esp_ota_end());
		System.out.println("esp_ota_set_boot_partition: " + esp_ota_ops.esp_ota_set_boot_partition(partition));
		System.out.println("boot partition " + esp_ota_ops.esp_ota_get_boot_partition() + ", running partition " + esp_ota_ops.esp_ota_get_running_partition());
		try {
			// The mock's restart throws RuntimeException; catching it lets the example go on to
			// show the new running slot.
			esp_system.esp_restart();
		} catch (RuntimeException e) {
			System.out.println("esp_restart");
		}
		System.out.println("running partition after the restart: " + esp_ota_ops.esp_ota_get_running_partition());
		// The restart dropped any open update, so this write finds none and returns an error code.
		System.out.println("esp_ota_write with no operation open: error 0x" + Integer.toHexString(esp_ota_ops.esp_ota_write(image, 0, 1)));
	}

	/**
	 * Names reach the mocks NUL-terminated, as a C application passes them.
	 */
	private static byte[] name(String name) {
		return (name + '\0').getBytes();
	}
}
