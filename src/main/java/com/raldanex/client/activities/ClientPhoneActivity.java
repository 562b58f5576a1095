/*
 * Asks for a phone number and returns it to the caller under the "phone" extra, with RESULT_OK in
 * both ways out. Tapping the prefix field opens ClientPhonePrefixActivity with request 100, and
 * its result replaces the prefix text. The send button returns the prefix digits followed by the
 * typed number, while back returns an empty "phone".
 */
package com.raldanex.client.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.talnotix.conceptlib.utils.Log;
import com.raldanex.client.R;

public class ClientPhoneActivity extends FragmentActivity {

    private EditText regPhone;
    private TextView prefixesTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.client_phone_number);
        Button button = (Button) findViewById(R.id.buttonSend);
        prefixesTextView = (TextView) findViewById(R.id.prefixes_textview);
        regPhone = (EditText) findViewById(R.id.reg_phone);
        setUpPhonePrefix();
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the character count of the typed number is checked, so anything shorter
                // than 6 characters is rejected with a toast and the activity stays open.
                if (regPhone.length() < 6) {
                    Toast.makeText(ClientPhoneActivity.this, getString(R.string.WRONG_NUMBER_PHONE), Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent = new Intent();
                    // The "+" is stripped from the prefix and the digits are joined directly, e.g.
                    // "+40" and "712345678" give "40712345678".
                    intent.putExtra("phone", prefixesTextView.getText().toString().replace("+", "") + regPhone.getText().toString());
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        });
    }

    /**
     * Returns RESULT_OK with an empty "phone" rather than cancelling, so the caller tells a
     * skipped entry apart by the empty value, not by the result code.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        intent.putExtra("phone", "");
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 100 must match the request code used in setUpPhonePrefix.
        if (requestCode == 100 &&
                resultCode == RESULT_OK) {
            String prefix = data.getStringExtra(ClientPhonePrefixActivity.EXTRA_PREFIX);
            Log.d("Received from ClientPhonePrefixActivity prefix:" + prefix);
            // An empty prefix is ignored and the current prefix stays shown.
            if (prefix.length() != 0) {
                prefixesTextView.setText(prefix);
            }
        }
    }

    private void setUpPhonePrefix() {
        // The same view onCreate has already bound, looked up again before use.
        prefixesTextView = (TextView) findViewById(R.id.prefixes_textview);
        // A null key listener stops typing into the prefix, so it can only change through the
        // picker.
        prefixesTextView.setKeyListener(null);
        prefixesTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), ClientPhonePrefixActivity.class);
                startActivityForResult(intent, 100);
            }
        });
        // "+40" is filled in only when the layout leaves the prefix empty.
        if (prefixesTextView.getText().toString().length() == 0) {
            prefixesTextView.setText("+40");
        }
    }

}
