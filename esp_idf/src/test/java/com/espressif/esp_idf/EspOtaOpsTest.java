/*
 * Drives the OTA mock through update cycles and checks the code each call returns. The two helpers
 * build a zero-filled image whose first byte is 0xE9 and push it through begin, two writes and
 * end, and EspSystemTest reuses them. Slot 0 holds the factory app and is never written; slots 1
 * to 3 take updates.
 */
package com.espressif.esp_idf;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EspOtaOpsTest {

	private static final int SLOT_SIZE = 1024 * 1024;

	/**
	 * Length must be at least 1, since index 0 is written; only that first byte differs from zero,
	 * the magic byte named further down.
	 */
	static byte[] image(int length) {
		byte[] image = new byte[length];
		image[0] = (byte) 0xE9;
		return image;
	}

	static void update(int partition) {
		byte[] image = image(100);
		assertEquals(esp_err.ESP_OK, esp_ota_ops.esp_ota_begin(partition, image.length));
		assertEquals(esp_err.ESP_OK, esp_ota_ops.esp_ota_write(image, 0, 60));
		assertEquals(esp_err.ESP_OK, esp_ota_ops.esp_ota_write(image, 60, 40));
		assertEquals(esp_err.ESP_OK, esp_ota_ops.esp_ota_end());
	}

	@Test
	public void nextUpdatePartitionWraps() {
		// From 0 the next slot is 1, and from 3 it wraps to 1, skipping the factory slot 0; 4 and
		// -1 lie outside the slots and give 0.
		assertEquals(1, esp_ota_ops.esp_ota_get_next_update_partition(0));
		assertEquals(2, esp_ota_ops.esp_ota_get_next_update_partition(1));
		assertEquals(3, esp_ota_ops.esp_ota_get_next_update_partition(2));
		assertEquals(1, esp_ota_ops.esp_ota_get_next_update_partition(3));
		assertEquals(0, esp_ota_ops.esp_ota_get_next_update_partition(4));
		assertEquals(0, esp_ota_ops.esp_ota_get_next_update_partition(-1));
	}

	@Test
	public void updateIsWrittenInChunks() {
		update(2);
		// Only the whole image, in order, is valid: chunks written the other way round are not.
		byte[] image = image(100);
		// The chunks arrive as bytes 60..99 then 0..59 of the array, and only the end call's code
		// is checked.
		esp_ota_ops.esp_ota_begin(2, esp_ota_ops.OTA_SIZE_UNKNOWN);
		esp_ota_ops.esp_ota_write(image, 60, 40);
		esp_ota_ops.esp_ota_write(image, 0, 60);
		assertEquals(esp_ota_ops.ESP_ERR_OTA_VALIDATE_FAILED, esp_ota_ops.esp_ota_end());
	}

	@Test
	public void bootPartitionIsSet() {
		update(3);
		assertEquals(esp_err.ESP_OK, esp_ota_ops.esp_ota_set_boot_partition(3));
		assertEquals(3, esp_ota_ops.esp_ota_get_boot_partition());
	}

	@Test
	public void runningPartitionStaysTheFactoryAppUntilARestart() {
		update(3);
		esp_ota_ops.esp_ota_set_boot_partition(3);
		assertEquals(0, esp_ota_ops.esp_ota_get_running_partition());
	}

	@Test
	public void checkedMistakesGiveTheirCodes() {
		// Slot 0 and slot 4 are refused as targets, and SLOT_SIZE + 1 = 1,048,577 bytes gets a
		// size code instead.
		assertEquals(esp_err.ESP_ERR_INVALID_ARG, esp_ota_ops.esp_ota_begin(0, 10));
		assertEquals(esp_err.ESP_ERR_INVALID_ARG, esp_ota_ops.esp_ota_begin(4, 10));
		assertEquals(esp_err.ESP_ERR_INVALID_SIZE, esp_ota_ops.esp_ota_begin(1, SLOT_SIZE + 1));
		assertEquals(esp_err.ESP_ERR_INVALID_ARG, esp_ota_ops.esp_ota_write(image(1), 0, 1));
		assertEquals(esp_err.ESP_ERR_INVALID_ARG, esp_ota_ops.esp_ota_end());
		assertEquals(esp_err.ESP_ERR_INVALID_ARG, esp_ota_ops.esp_ota_set_boot_partition(0));

		// A full slot takes no more bytes.
		assertEquals(esp_err.ESP_OK, esp_ota_ops.esp_ota_begin(1, esp_ota_ops.OTA_SIZE_UNKNOWN));
		assertEquals(esp_err.ESP_OK, esp_ota_ops.esp_ota_write(image(SLOT_SIZE), 0, SLOT_SIZE));
		// After a 1,048,576-byte write the slot is full, so even one more byte is refused, yet the
		// image still ends with ESP_OK.
		assertEquals(esp_err.ESP_ERR_INVALID_SIZE, esp_ota_ops.esp_ota_write(image(1), 0, 1));
		assertEquals(esp_err.ESP_OK, esp_ota_ops.esp_ota_end());

		// A new update with nothing written leaves no valid image, though the old one's magic
		// byte is still in the slot.
		assertEquals(esp_err.ESP_OK, esp_ota_ops.esp_ota_begin(1, 0));
		assertEquals(esp_ota_ops.ESP_ERR_OTA_VALIDATE_FAILED, esp_ota_ops.esp_ota_end());
		// The failed end leaves slot 1 unbootable, so choosing it as boot slot gives the same
		// validation code.
		assertEquals(esp_ota_ops.ESP_ERR_OTA_VALIDATE_FAILED, esp_ota_ops.esp_ota_set_boot_partition(1));
	}
}
