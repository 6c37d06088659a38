/*
 * Reads build constants from a generated class by reflection when SdkInfo is initialized. apiLevel
 * holds API_LEVEL, or 0 when that class cannot be found.
 */
package nav.client;

public class SdkInfo {
    public static final int apiLevel = readApiLevel();

    static {
        // Runs after apiLevel is assigned, following textual order. If the generated class exists
        // but SDK_VERSION cannot be read, the RuntimeException makes SdkInfo's initialization
        // fail.
        readSdkVersion();
    }

    // Reads a constant from the generated SDK class; 0 when that class is absent
    private static int readApiLevel() {
        try {
            // get(null) reads a static field, and the Integer cast is unboxed into the int return.
            // A field of another type would throw ClassCastException, which none of these catches
            // handles.
            return (Integer) Class.forName("d.f.a.i.g").getField("API_LEVEL").get(null);
        } catch (ClassNotFoundException e) {
            return 0;
        } catch (NoSuchFieldException e) {
            throw new RuntimeException("API_LEVEL field not found in generated code - check SDK/build.xml");
        } catch (IllegalArgumentException e) {
            throw new RuntimeException("Is API_LEVEL field non-static in generated code? - check SDK/build.xml");
        } catch (IllegalAccessException e) {
            throw new RuntimeException("Can't access API_LEVEL field in generated code - check SDK/build.xml");
        }
    }

    private static String readSdkVersion() {
        try {
            return (String) Class.forName("d.f.a.i.g").getField("SDK_VERSION").get(null);
        } catch (ClassNotFoundException e) {
            // A missing class yields "-1" here, the counterpart of 0 in readApiLevel; any other
            // reflection failure throws.
            return "-1";
        } catch (NoSuchFieldException e) {
            throw new RuntimeException("SDK_VERSION field not found in generated code - check SDK/build.xml");
        } catch (IllegalArgumentException e) {
            throw new RuntimeException("Is SDK_VERSION field non-static in generated code? - check SDK/build.xml");
        } catch (IllegalAccessException e) {
            throw new RuntimeException("Can't access SDK_VERSION field in generated code - check SDK/build.xml");
        }
    }
}
