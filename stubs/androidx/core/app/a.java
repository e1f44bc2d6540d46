// Stand-in for androidx.core's activity helper, which comes only as an AAR: just the
// permission-result callback that KDNativeActivity implements.
package androidx.core.app;

public class a {
    public interface b {
        void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
    }
}
