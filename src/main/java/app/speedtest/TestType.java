/*
 * The kinds of test; buildResult's switch fills a result part for four of them.
 */
package app.speedtest;

public enum TestType {
    latency,
    roundTrip,
    tcpUpload,
    tcpDownload,
    udpUpload,
    udpDownload,
    flashUpload,
    flashDownload,
    websiteTest
}
