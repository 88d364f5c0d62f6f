/*
 * Activity-result contract for the VPN consent screen: createIntent throws when VpnService.prepare
 * returns null, which means consent is already held, and parseResult counts RESULT_OK as approval.
 */
package expo.modules.hysteriavpn

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.VpnService
import expo.modules.kotlin.activityresult.AppContextActivityResultContract

internal class VpnPermissionContract : AppContextActivityResultContract<String, Boolean> {
  override fun createIntent(context: Context, input: String): Intent {
    return requireNotNull(VpnService.prepare(context))
  }

  override fun parseResult(input: String, resultCode: Int, intent: Intent?): Boolean {
    return resultCode == Activity.RESULT_OK
  }
}
