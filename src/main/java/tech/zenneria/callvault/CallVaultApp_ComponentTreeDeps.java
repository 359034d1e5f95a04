/*
 * Empty holder class with no fields or methods to call.
 */
package tech.zenneria.callvault;

public final class CallVaultApp_ComponentTreeDeps {
}
