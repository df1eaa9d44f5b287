// Stand-in for Plaid Link's Android SDK (com.plaid.link): the sign-in screen Link would show, offering the one
// institution of the Plaid stub server (stubs/data.json) and returning its public token through setResult.
package com.zallavo.portfolio.link

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class PlaidLinkActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme {
                Surface {
                    Column(Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                        Text("Plaid Link (stand-in)", style = MaterialTheme.typography.titleLarge)
                        Text("Sign in to $INSTITUTION_NAME")
                        // Returns a fixed public token made from the one institution id, with no
                        // credentials or server call, unlike Plaid Link, which gets its token from
                        // Plaid after sign-in.
                        Button(onClick = {
                            val success = LinkResult.Success("public-sandbox-$INSTITUTION_ID", INSTITUTION_NAME, INSTITUTION_ID)
                            setResult(Activity.RESULT_OK, Intent().putExtra(OpenPlaidLink.EXTRA_RESULT, success))
                            finish()
                        }) { Text("Continue") }
                        OutlinedButton(onClick = { finish() }) { Text("Cancel") }
                    }
                }
            }
        }
    }

    private companion object {
        const val INSTITUTION_ID = "ins_stub_brokerage"
        const val INSTITUTION_NAME = "Stub Brokerage"
    }
}
