// Stands in for the accessor interface Realm's annotation processor generates for
// com.welnemex.bluetooth.ChromaModuleInfo (one realmGet$/realmSet$ pair per stored field).
package io.realm;

public interface com_welnemex_bluetooth_ChromaModuleInfoRealmProxyInterface {
    byte[] realmGet$a();

    void realmSet$a(byte[] value);

    String realmGet$batch();

    void realmSet$batch(String value);

    RealmList realmGet$blackpoint();

    void realmSet$blackpoint(RealmList value);

    byte[] realmGet$c();

    void realmSet$c(byte[] value);

    byte[] realmGet$data();

    void realmSet$data(byte[] value);

    long realmGet$lastUpdatedAt();

    void realmSet$lastUpdatedAt(long value);

    String realmGet$model();

    void realmSet$model(String value);

    String realmGet$serialNumber();

    void realmSet$serialNumber(String value);

    RealmList realmGet$whitepoint();

    void realmSet$whitepoint(RealmList value);
}
