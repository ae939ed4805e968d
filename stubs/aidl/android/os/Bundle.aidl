// Stand-in declaration of the platform's Bundle parcelable, for aidl's import in IInAppBillingService.
package android.os;

parcelable Bundle;
