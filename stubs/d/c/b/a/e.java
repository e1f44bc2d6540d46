// Stand-in for the ONEstore in-app purchase library (a billing service, not rebuilt): the product types.
package d.c.b.a;

public enum e {
    ALL("all"), IN_APP("inapp"), AUTO("auto");

    private final String mType;

    e(String type) {
        mType = type;
    }

    public String getType() {
        return mType;
    }
}
