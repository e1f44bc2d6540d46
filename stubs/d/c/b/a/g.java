// Stand-in for the ONEstore in-app purchase library (a billing service, not rebuilt): a product.
package d.c.b.a;

public class g {
    private final String mId;
    private final String mPrice;
    private final String mTitle;
    final e mType;

    public g(String id, String price, String title, e type) {
        mId = id;
        mPrice = price;
        mTitle = title;
        mType = type;
    }

    /** The id. */
    public String g() {
        return mId;
    }

    /** The price. */
    public String f() {
        return mPrice;
    }

    /** The title. */
    public String h() {
        return mTitle;
    }
}
