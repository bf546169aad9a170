/*
 * Login screen that needs only an email address. On start it opens MainActivity at once when a
 * token is already stored in the "soltabex" preferences, giving the token to ApiClient first.
 * Otherwise doLogin and doRequestAccess check the email, show progress and call ApiClient inside
 * lifecycleScope coroutines. A successful login stores the token, email and name, then opens
 * MainActivity. A failed login or any access request only updates tvStatus.
 */
package com.soltabex

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import com.soltabex.databinding.ActivityLoginBinding

import kotlinx.coroutines.launch

class LoginActivity : AppCompatActivity() {

    private lateinit var binding: ActivityLoginBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Already logged in?
        val prefs = getSharedPreferences("soltabex", Context.MODE_PRIVATE)
        val token = prefs.getString("token", null)
        // ApiClient gets the token before MainActivity starts. The early return skips inflating
        // the layout, so binding is never set on this path.
        if (token != null) {
            ApiClient.setToken(token)
            startActivity(Intent(this, MainActivity::class.java))
            finish()
            return
        }

        binding = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.btnLogin.setOnClickListener { doLogin() }

        // The keyboard's Done action logs in just like the button. Other actions return false so
        // their default handling still runs.
        binding.etEmail.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) { doLogin(); true }
            else false
        }

        // Request access button
        binding.tvRequestAccess.setOnClickListener { doRequestAccess() }
    }

    private fun doLogin() {
        val email = binding.etEmail.text.toString().trim().lowercase()
        if (email.isEmpty() || !email.contains("@")) {
            binding.tvStatus.text = "Please enter a valid email"
            binding.tvStatus.visibility = View.VISIBLE
            return
        }

        // The button stays disabled until the coroutine ends, which stops a second login from
        // starting meanwhile. It is enabled again whatever the result.
        binding.btnLogin.isEnabled = false
        binding.progressBar.visibility = View.VISIBLE
        binding.tvStatus.visibility = View.GONE

        // lifecycleScope cancels the coroutine when the activity is destroyed, so the view updates
        // below never run after that.
        lifecycleScope.launch {
            val result = ApiClient.login(email)
            binding.progressBar.visibility = View.GONE
            binding.btnLogin.isEnabled = true

            // A null result from ApiClient.login is always shown as "no account found".
            if (result != null) {
                // Stored under the same "soltabex" file and "token" key that onCreate reads.
                // apply() writes asynchronously.
                getSharedPreferences("soltabex", Context.MODE_PRIVATE).edit()
                    .putString("token", result.token)
                    .putString("email", result.email)
                    .putString("name", result.name)
                    .apply()

                startActivity(Intent(this@LoginActivity, MainActivity::class.java))
                finish()
            } else {
                binding.tvStatus.text = "No account found — request access below."
                binding.tvStatus.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Same trimming, lowercasing and check as doLogin. Only the progress bar and tvStatus change,
     * and nothing is stored.
     */
    private fun doRequestAccess() {
        val email = binding.etEmail.text.toString().trim().lowercase()
        if (email.isEmpty() || !email.contains("@")) {
            binding.tvStatus.text = "Enter your email first, then tap request access"
            binding.tvStatus.visibility = View.VISIBLE
            return
        }
        binding.progressBar.visibility = View.VISIBLE
        binding.tvStatus.visibility = View.GONE
        lifecycleScope.launch {
            val ok = ApiClient.requestAccess(email)
            binding.progressBar.visibility = View.GONE
            if (ok) {
                binding.tvStatus.text = "Access requested! You'll be notified when approved."
                binding.tvStatus.visibility = View.VISIBLE
                Toast.makeText(this@LoginActivity, "Request sent!", Toast.LENGTH_SHORT).show()
            } else {
                binding.tvStatus.text = "Could not send request. Try again later."
                binding.tvStatus.visibility = View.VISIBLE
            }
        }
    }
}
