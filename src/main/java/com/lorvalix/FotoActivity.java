package com.lorvalix;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.View.OnClickListener;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * AdjuntoActivity with the camera in place of the gallery: the photo from the camera's "data"
 * extra is named and saved like a gallery image, then uploaded by AdjuntoActivity's button.
 * Extras: the same as AdjuntoActivity (cliente, clien_idclien, max, aplicar, opcion, vend_idvend).
 */
public class FotoActivity extends AdjuntoActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GetImageFromGalleryButton.setText("Tomar Foto");
		GetImageFromGalleryButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), 2);
			}
		});
	}

	@Override
	protected void onActivityResult(int RC, int RQC, Intent I) {

		super.onActivityResult(RC, RQC, I);

		if (RC == 2 && RQC == RESULT_OK && I != null && I.getExtras() != null
				&& I.getExtras().get("data") != null) {

			FixBitmap = (Bitmap) I.getExtras().get("data");
			ShowSelectedImage.setImageBitmap(FixBitmap);
			name = new Configuracion(this).getServer() + "_IMG_"
					+ new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".jpg";
			try {
				// writes <externalFilesDir>/Fotos/<name> and sets ruta for the upload
				saveImage(FixBitmap, name);
			} catch (IOException e) {
				e.printStackTrace();
			}
			findViewById(R.id.upload).setVisibility(View.VISIBLE);
		}
	}
}
