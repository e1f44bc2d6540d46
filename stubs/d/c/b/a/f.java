// Stand-in for the ONEstore in-app purchase library (a billing service, not rebuilt): the result
// codes that KDStore names.
package d.c.b.a;

public enum f {
    RESULT_USER_CANCELED, RESULT_SERVICE_UNAVAILABLE, RESULT_BILLING_UNAVAILABLE, RESULT_ITEM_UNAVAILABLE, RESULT_ITEM_NOT_OWNED
}
