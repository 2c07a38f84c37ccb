package com.espressif.esp_idf;

/**
 * Error codes are plain ints: 0 is success and -1 a generic failure, while specific errors run
 * from 0x101 (257) to 0x10B (267), so none collides with ESP_OK or ESP_FAIL.
 */
public interface esp_err {
	public final static int ESP_OK = 0;                 /*!< esp_err_t value indicating success (no error) */
	public final static int ESP_FAIL = -1;               /*!< Generic esp_err_t code indicating failure */

	public final static int ESP_ERR_NO_MEM = 0x101;       /*!< Out of memory */
	public final static int ESP_ERR_INVALID_ARG = 0x102;  /*!< Invalid argument */
	public final static int ESP_ERR_INVALID_STATE = 0x103;    /*!< Invalid state */
	public final static int ESP_ERR_INVALID_SIZE = 0x104; /*!< Invalid size */
	public final static int ESP_ERR_NOT_FOUND = 0x105;    /*!< Requested resource not found */
	public final static int ESP_ERR_NOT_SUPPORTED = 0x106;    /*!< Operation or feature not supported */
	public final static int ESP_ERR_TIMEOUT = 0x107;      /*!< Operation timed out */
	public final static int ESP_ERR_INVALID_RESPONSE = 0x108; /*!< Received response was invalid */
	public final static int ESP_ERR_INVALID_CRC = 0x109;  /*!< CRC or checksum was invalid */
	public final static int ESP_ERR_INVALID_VERSION = 0x10A;  /*!< Version was invalid */
	public final static int ESP_ERR_INVALID_MAC = 0x10B;  /*!< MAC address was invalid */
}
