/*
 * Lets the user pick an invoice image with any app that answers ACTION_GET_CONTENT for images,
 * then hands it through a chooser to an app that handles ACTION_SEND. The recipient and subject
 * come from string resources. The ELEGIR_FOTO request code links the two steps: onActivityResult
 * builds the send intent only for that code with a successful result and data. When no app can
 * take either intent, a toast is shown instead.
 */
package com.elnozo.ofertasparati;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.Toast;

public class EnviarFactura extends AppCompatActivity {
    /**
     * Request code that identifies the picker's answer in onActivityResult.
     */
    private static final int ELEGIR_FOTO = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.enviar_factura);
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.factura_titulo);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // elegimos la foto de la factura
        Button elegir = (Button) findViewById(R.id.elegir);
        elegir.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                try {
                    // The picker runs as a separate activity. The chosen image arrives later in
                    // onActivityResult, not here.
                    startActivityForResult(intent, ELEGIR_FOTO);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(EnviarFactura.this, getString(R.string.factura_no_app), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    // con la foto elegida la enviamos por correo
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick, missing data or another request code skips sending and goes to super.
        if (requestCode == ELEGIR_FOTO && resultCode == RESULT_OK && data != null) {
            Intent email = new Intent(Intent.ACTION_SEND);
            email.setType("image/*");
            // The picked content URI is passed on as it came. EXTRA_EMAIL must be an array even
            // for a single address.
            email.putExtra(Intent.EXTRA_STREAM, data.getData());
            email.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.factura_email)});
            email.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.factura_asunto));
            try {
                // Wrapping in a chooser lets the user pick the sending app each time, instead of a
                // stored default.
                startActivity(Intent.createChooser(email, getString(R.string.factura_enviar)));
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this, getString(R.string.factura_no_app), Toast.LENGTH_LONG).show();
            }
        } else {
            // Any result that is not a successful pick with data lands here and goes to super.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                this.finish();
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
    }
}
