package com.raltania.common;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.subjects.PublishSubject;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Delegate for asynchronously managing permission requests and results for an activity. This delegate simplifies
 * permission requesting by defining a single-observable stream for making requests originating from an activity, thus
 * ensuring a fully asynchronous experience.
 *
 * To use, an activity should construct an instance of this class:
 *
 * <pre>
 * @Override protected void onCreate(Bundle savedInstanceState) {
 * super.onCreate(savedInstanceState);
 * mPermissionDelegate = new ActivityPermissionDelegate(this);
 * }
 * </pre>
 *
 * Forward onPermissionsRequestResult callbacks to the delegate:
 *
 * <pre>
 * @Override
 * public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
 * super.onRequestPermissionsResult(requestCode, permissions, grantResults);
 * mPermissionDelegate.onRequestPermissionsResult(requestCode, permissions, grantResults);
 * }
 * </pre>
 *
 * To execute a request from another class (or within the activity):
 *
 * <pre>
 * public void requestFormatterPermissions() {
 * mActivityPermissionDelegate.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
 * .subscribe(requestResult -> {
 * if (requestResult.isPermissionGranted()) {
 * formatDrive();
 * }
 * });
 * }
 * </pre>
 */
public class ActivityPermissionDelegate {

    /**
     * Request ID bootstrap (start at 1).
     */
    private static final AtomicInteger sPermissionRequestCodeCounter = new AtomicInteger(1);

    /**
     * Get a permission request ID.
     */
    public static int nextPermissionRequestCode() {
        // The counter is static, so codes are unique across every delegate in the process. Start
        // at 1 means 0 is never handed out here.
        return sPermissionRequestCodeCounter.getAndIncrement();
    }

    /**
     * Weak reference to activity we are delegating permission requesting for.
     */
    private final WeakReference<Activity> mActivity;

    /**
     * Subject that emits results of permission requests.
     */
    private PublishSubject<RequestPermissionsResult> mRequestPermissionsResultSubject;

    /**
     * Constructor for creating a permission delegate for an activity.
     *
     * @param activity Activity to perform permission upgrade for.
     */
    public ActivityPermissionDelegate(Activity activity) {
        // A weak reference, so the delegate does not keep a destroyed activity alive. After
        // collection, get() yields null and the permission calls below receive null.
        mActivity = new WeakReference<>(activity);
        // A PublishSubject does not replay. A result that arrives before anyone subscribes is
        // dropped.
        mRequestPermissionsResultSubject = PublishSubject.create();
    }

    /**
     * Callback from activity onRequestPermissionsResult
     *
     * @param requestCode  The request code passed in requestPermissions(android.app.Activity, String[], int)
     * @param permissions  The requested permissions. Never null.
     * @param grantResults The grant results for the corresponding permissions which is either
     *                     PERMISSION_GRANTED or PERMISSION_DENIED. Never null.
     *
     * @see Activity#onRequestPermissionsResult(int, String[], int[])
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        RequestPermissionsResult requestPermissionsResult = new RequestPermissionsResult(
                requestCode,
                permissions,
                grantResults);
        // Every result is pushed to all subscribers. Each subscriber filters by its own request
        // code.
        mRequestPermissionsResultSubject.onNext(requestPermissionsResult);
    }

    /**
     * Get the request permission result for specified request code.
     *
     * @param requestCode Request code for result to observe.
     */
    public Observable<RequestPermissionsResult> getRequestPermissionsResult(int requestCode) {
        // Results with other request codes are ignored. This stream never completes on its own, so
        // callers that want one result must take(1) or dispose it.
        return mRequestPermissionsResultSubject.filter(r -> {
            return r.getRequestCode() == requestCode;
        });
    }

    /**
     * Execute permission request on activity for given permission.
     *
     * @param permission Permission to request.
     */
    public Observable<RequestPermissionsResult> requestPermission(String permission) {
        return requestPermission(new String[] { permission }, nextPermissionRequestCode());
    }

    /**
     * Execute permission request on activity for given permissions.
     *
     * @param permissions Permissions (single or array) to request.
     */
    public Observable<RequestPermissionsResult> requestPermission(String... permissions) {
        return requestPermission(permissions, nextPermissionRequestCode());
    }

    /**
     * Execute permission request on activity for given permission and request code.
     *
     * @param permission  Permission to request.
     * @param requestCode Code associated with permission request.
     */
    public Observable<RequestPermissionsResult> requestPermission(String permission, int requestCode) {
        return requestPermission(new String[] { permission }, requestCode);
    }

    /**
     * Execute permission request on activity for given permissions.
     *
     * @param permissions Permissions (single or array) to request.
     * @param requestCode Code associated with permission request.
     */
    public Observable<RequestPermissionsResult> requestPermission(String[] permissions, int requestCode) {
        // Deferred, so the permission check and the request run at subscription time, not when
        // this method is called. Nothing is requested until someone subscribes.
        return Observable.defer(() -> {
            // Observe the result for this request code; replaced below if everything is already granted.
            Observable<RequestPermissionsResult> result = getRequestPermissionsResult(requestCode);

            // An empty permissions array leaves this true, and yields an immediate all-granted
            // result.
            boolean permissionsGranted = true;

            for (String p : permissions) {
                permissionsGranted &= hasPermission(p);
            }

            // The request is sent only after the result filter exists, so a fast reply is not
            // missed once the subscription is active.
            if (!permissionsGranted) {
                requestPermissionInternal(permissions, requestCode);
            }
            else {
                // When everything is already granted, no system dialog is shown. One synthetic
                // result is emitted and the stream completes.
                result = Observable.just(createAllGrantedPermissionResult(permissions, requestCode));
            }
            // Subscribing on the main thread keeps the permission checks and the
            // requestPermissions call on the UI thread.
            return result;
        }).subscribeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Check the permission state of a given permission.
     *
     * @param permission Permission to check.
     */
    private boolean hasPermission(String permission) {
        // This throws if the activity has been collected, because the context is null.
        return ContextCompat.checkSelfPermission(mActivity.get(), permission)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Execute a permission request based on specified permission and with given request code.
     * <p>
     * This flow should only be used if we are sure the given permission is not granted.
     *
     * @param permissions Permissions (single or array) to request.
     * @param requestCode Code associated with permission request.
     */
    private void requestPermissionInternal(String[] permissions, int requestCode) {
        ActivityCompat.requestPermissions(mActivity.get(), permissions, requestCode);
    }

    /**
     * Create a stubbed permission result object where each request has been granted.
     *
     * @param permissions Array of chosen permissions.
     * @param requestCode Request code to insert.
     */
    private static RequestPermissionsResult createAllGrantedPermissionResult(
            String[] permissions,
            int requestCode) {
        // The grant array has the same length and order as permissions, matching the shape the
        // system callback delivers.
        int[] grants = new int[permissions.length];
        for (int idx = 0; idx < permissions.length; idx++) {
            grants[idx] = PackageManager.PERMISSION_GRANTED;
        }
        return new RequestPermissionsResult(requestCode, permissions, grants);
    }

    public static final class RequestPermissionsResult {
        private final int mRequestCode;
        private final String[] mPermissions;
        private final int[] mGrantResults;

        private RequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            this.mRequestCode = requestCode;
            // The arrays are stored as given and returned by the getters, so callers share and can
            // mutate them.
            this.mPermissions = permissions;
            this.mGrantResults = grantResults;
        }

        public int getRequestCode() {
            return mRequestCode;
        }

        public String[] getPermissions() {
            return mPermissions;
        }

        public int[] getGrantResults() {
            return mGrantResults;
        }

        /**
         * This is false on a null or empty array or an explicit PERMISSION_DENIED entry. An empty
         * array means the request was cancelled or interrupted.
         */
        public boolean isPermissionGranted() {
            if (mGrantResults == null || mGrantResults.length == 0) {
                return false;
            }

            for (int g : mGrantResults) {
                if (g == PackageManager.PERMISSION_DENIED) {
                    return false;
                }
            }

            return true;
        }

        @Override
        public String toString() {
            return "RequestPermissionsResult{" +
                    "mGrantResults=" + Arrays.toString(mGrantResults) +
                    ", mRequestCode=" + mRequestCode +
                    ", mPermissions=" + Arrays.toString(mPermissions) +
                    '}';
        }
    }
}
