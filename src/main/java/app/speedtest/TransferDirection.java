/*
 * Two constants naming a transfer's direction: upload or download.
 */
package app.speedtest;

public enum TransferDirection {
    upload, download
}
