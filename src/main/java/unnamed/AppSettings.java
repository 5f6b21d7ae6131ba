/*
 * Server settings: the ad provider with each provider's ids, plus extra data.
 */
package unnamed;

/** The server's settings. */
public record AppSettings(Ads ads, Extras extras) {
    public record Ads(String provider, String admobUnitId, String yandexBlockId) {
    }

    public record Extras(String yandexData) {
    }
}
