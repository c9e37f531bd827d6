/*
 * Robolectric tests for attaching an image to an expense or a client. Each test seeds the test
 * server and local data, walks from the home screen to the chosen screen, picks or captures an
 * image and taps upload. Results are checked in three places: the server's gen_documentos table,
 * the file kept under the test folder's ftp directory and served at server.url(), and the local
 * gen_documentos table. The refusal tests check instead that none of the three changed and that
 * the upload button stays visible. evidence, pick and upload are used in that order, since upload
 * relies on the ruta that pick sets.
 */
package com.lorvalix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * An expense's evidence, from the " Evidencia" popup of the day's expenses: an image from the gallery
 * (AdjuntoActivity), a photo (FotoActivity), the images kept (ImagenesActivity).
 */
public class AdjuntoTest extends StandInTest {

    /** Home -> "Gastos" -> the row's " Evidencia" -> the popup item: the screen it opens. */
    private static <T extends Activity> T evidence(Intent login, int row, int item, Class<T> type) throws Exception {
        // The row and the popup item choose the screen; the check on the intent's class catches a
        // wrong menu item before the screen is started.
        egresosActivityOff e = EgresosTest.fromHome(login, 5, egresosActivityOff.class);
        EgresosTest.rows(e);
        Intent next = EgresosTest.choose(e, EgresosTest.evidencia(e, row), item);
        assertEquals(type.getName(), next.getComponent().getClassName());
        return start(type, next);
    }

    /** A real JPEG picture in the test's folder, as the gallery holds it. */
    private File picture(String name) throws Exception {
        // Writes a 64×48 RGB image with a filled square as a JPEG in a DCIM folder under the test
        // folder, so the file decodes as a real picture.
        File f = new File(tmp.newFolder("DCIM"), name);
        BufferedImage img = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        img.getGraphics().fillRect(8, 8, 20, 20);
        ImageIO.write(img, "jpg", f);
        return f;
    }

    /** Taps the gallery button and picks the file in the chooser it opens. */
    private static void pick(AdjuntoActivity a, File picture) throws InterruptedException {
        a.findViewById(R.id.foto).performClick();
        Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent get = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT + " image/*", get.getAction() + " " + get.getType());
        // Returning the file's Uri with RESULT_OK acts as the user's pick; the test then waits
        // until the screen has set ruta and shown the upload button, rather than checking at once.
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        await(() -> a.ruta != null && a.findViewById(R.id.upload).getVisibility() == View.VISIBLE);
    }

    /** Types the image's name and taps the upload button. */
    private static void upload(AdjuntoActivity a, String nombre) {
        ((EditText) a.findViewById(R.id.nombrefile)).setText(nombre);
        // Clicks even when the name is empty; callers read the toast that follows.
        a.findViewById(R.id.upload).performClick();
    }

    /**
     * Reads the whole response in 8 KB chunks so the served bytes can be compared with the local
     * file.
     */
    private static byte[] get(String url) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = new URL(url).openStream()) {
            byte[] b = new byte[8192];
            for (int n; (n = in.read(b)) != -1; ) out.write(b, 0, n);
        }
        return out.toByteArray();
    }

    @Test
    public void uploadsPickedImage() throws Exception {
        vendor("1234", 7, 30, "A", "");
        EgresosTest.gastos(server);
        // Row 0 of the day's expenses is the one whose document carries docu_idcont 502, as the
        // checks below show.
        AdjuntoActivity a = evidence(login("1234"), 0, R.id.addgallery, AdjuntoActivity.class);
        TableRow head = (TableRow) ((TableLayout) a.findViewById(R.id.tabla_cuerpo2)).getChildAt(0);
        assertEquals("Almuerzo", ((TextView) head.getChildAt(0)).getText().toString().trim());

        pick(a, picture("IMG_0042.jpg"));
        // The kept copy is named with the server value from Configuracion, an underscore and the
        // picked file's name, and sits under Fotos in the app's external files folder.
        String name = new Configuracion(app).getServer() + "_IMG_0042.jpg";
        File saved = new File(app.getExternalFilesDir(null), "Fotos/" + name);
        assertEquals(saved.getPath(), a.ruta);
        // An empty name is refused with a toast before any upload starts.
        upload(a, "");
        assertEquals("Ingrese Nombre de la Imagen!!!", toast());

        upload(a, "Factura");
        // The wait stops on success (the screen finishing) or on the must-sync toast; the next
        // assertion tells which one happened.
        await(() -> a.isFinishing() || "Debe Sincronizar el Gasto!!".equals(toast()));
        assertEquals("Carga Completa", toast());
        String ruta = server.url() + "/Datos/gastos/" + name;
        Map<String, Object> doc = server.query("select * from gen_documentos").get(0);
        // The server row keeps the typed name, the served URL, the local path and expense id 502,
        // with no client.
        assertEquals("{docu_iddocu=1, docu_idvend=7, docu_idclien=null, docu_nombre=Factura, docu_ruta=" + ruta
                + ", docu_rutalocal=" + saved.getPath() + ", docu_idcont=502}", doc.toString());
        // The served file must equal the kept copy byte for byte.
        assertArrayEquals(Files.readAllBytes(saved.toPath()), get(ruta));
        Cursor c = EgresosTest.local("select docu_idvend, docu_idclien, docu_nombre, docu_ruta, docu_rutalocal, docu_idcont from gen_documentos");
        assertEquals("7|null|Factura|" + ruta + "|" + saved.getPath() + "|502", c.getString(0) + "|" + c.getString(1)
                + "|" + c.getString(2) + "|" + c.getString(3) + "|" + c.getString(4) + "|" + c.getString(5));
        // back to the day's expenses
        Intent back = started(a);
        // After the upload the screen goes back to the day's expenses, which still lists both
        // rows.
        assertEquals(egresosActivityOff.class.getName(), back.getComponent().getClassName());
        assertEquals(2, EgresosTest.rows(start(egresosActivityOff.class, back)).size());
    }

    /** The Wi-Fi rule, and the server's refusal of an expense it does not have yet (made today, not synced). */
    @Test
    public void refusesUntilWifiAndSynced() throws Exception {
        vendor("1234", 7, 30, "A", "");
        // Setting usua_wifi to 'S' turns on the Wi-Fi-only rule for vendor 7.
        server.sql("update gen_usuario set usua_wifi='S' where usua_idvend=7");
        EgresosTest.gastos(server);
        Intent login = login("1234");
        // Expense 503, dated today, exists only in the local database, so the server does not know
        // it; row 1 opens its evidence.
        EgresosTest.localSql("insert into sys_gastos values (3, 7, 'Peaje')");
        EgresosTest.localSql("insert into gen_contabilidad values (503, 7, null, 3, 4000, '', ?, '', 1, 'V', 'N', 'N', 0)", day(0));
        AdjuntoActivity a = evidence(login, 1, R.id.addgallery, AdjuntoActivity.class);
        pick(a, picture("IMG_0043.jpg"));

        upload(a, "Recibo");
        // Without Wi-Fi the upload is refused with a toast and the button stays.
        assertEquals("Sin Conexión Wifi", toast());
        assertEquals(View.VISIBLE, a.findViewById(R.id.upload).getVisibility());

        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // The type name is set by reflection as well, so both the type constant and the name
        // report Wi-Fi once the network is made active.
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
        upload(a, "Recibo");
        await(() -> a.isFinishing() || "Debe Sincronizar el Gasto!!".equals(toast()));
        // With Wi-Fi the server refuses the unsynced expense: the screen stays and nothing appears
        // on the server, in its file folder or in the local table.
        assertFalse(a.isFinishing());
        assertTrue(server.query("select * from gen_documentos").isEmpty());
        assertFalse(new File(tmp.getRoot(), "ftp/Datos/gastos/" + new File(a.ruta).getName()).exists());
        assertEquals(0, EgresosTest.local("select * from gen_documentos").getCount());
    }

    @Test
    public void uploadsClientDocumentFromClientList() throws Exception {
        ClientesTest.seed(this);
        // The client list's action opens the same AdjuntoActivity, here for client 7001 instead of
        // an expense.
        Intent intent = ClientesTest.tap(ClientesTest.clientes(), 0, 3);
        assertEquals(AdjuntoActivity.class.getName(), intent.getComponent().getClassName());
        AdjuntoActivity a = start(AdjuntoActivity.class, intent);
        pick(a, picture("IMG_0060.jpg"));
        upload(a, "Cedula");
        await(() -> a.isFinishing() || "Debe Sincronizar la Venta Nueva!!".equals(toast()));
        assertEquals("Carga Completa", toast());
        // Client documents go under /Datos without the gastos folder; the server row has client
        // 7001 and docu_idcont null.
        String ruta = server.url() + "/Datos/" + new File(a.ruta).getName();
        Map<String, Object> doc = server.query("select * from gen_documentos").get(0);
        assertEquals("7|7001|Cedula|" + ruta + "|null", doc.get("docu_idvend") + "|" + doc.get("docu_idclien") + "|"
                + doc.get("docu_nombre") + "|" + doc.get("docu_ruta") + "|" + doc.get("docu_idcont"));
        assertArrayEquals(Files.readAllBytes(new File(a.ruta).toPath()), get(ruta));
        Cursor c = EgresosTest.local("select docu_idclien, docu_nombre from gen_documentos");
        assertEquals("7001|Cedula", c.getString(0) + "|" + c.getString(1));
        // Afterwards the screen opens HomeActivityOff instead of the expense list.
        assertEquals(HomeActivityOff.class.getName(), started(a).getComponent().getClassName());
    }

    /** A name with spaces, '&' and accented letters, and a picture whose file name has them, reach the server as they are. */
    @Test
    public void uploadsImageNamedWithAmpersandAndAccents() throws Exception {
        vendor("1234", 7, 30, "A", "");
        EgresosTest.gastos(server);
        AdjuntoActivity a = evidence(login("1234"), 0, R.id.addgallery, AdjuntoActivity.class);
        // Both the picked file's name and the typed name hold a space, '&' and accented letters;
        // the stored name and local path must reach the server unchanged.
        pick(a, picture("Peaje & Peña.jpg"));
        upload(a, "Almuerzo & café");
        await(() -> a.isFinishing() || "Debe Sincronizar el Gasto!!".equals(toast()));
        assertEquals("Carga Completa", toast());
        Map<String, Object> doc = server.query("select * from gen_documentos").get(0);
        assertEquals("Almuerzo & café|" + a.ruta, doc.get("docu_nombre") + "|" + doc.get("docu_rutalocal"));
        // The file the server keeps under the test folder's ftp directory must equal the local
        // copy.
        assertArrayEquals(Files.readAllBytes(new File(a.ruta).toPath()),
                Files.readAllBytes(new File(tmp.getRoot(), "ftp/Datos/gastos/" + new File(a.ruta).getName()).toPath()));
    }

    /** A ping host that answers nothing: the upload gives up within seconds, as offline. */
    @Test
    public void silentPingGivesUpInSeconds() throws Exception {
        vendor("1234", 7, 30, "A", "");
        EgresosTest.gastos(server);
        AdjuntoActivity a = evidence(login("1234"), 0, R.id.addgallery, AdjuntoActivity.class);
        pick(a, picture("IMG_0045.jpg"));
        // After silentPing the upload must give up in under 10 seconds with the no-internet toast
        // and leave the button visible.
        silentPing();
        long start = System.currentTimeMillis();
        upload(a, "Factura");
        assertTrue(System.currentTimeMillis() - start < 10000);
        assertEquals("Sin Acceso a Internet", toast());
        assertEquals(View.VISIBLE, a.findViewById(R.id.upload).getVisibility());
    }

    /** A picked file that is no image: the upload says so and its button stays. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(shadows = Gallery.class)
    public void fileThatIsNoImageIsNotUploaded() throws Exception {
        // Native graphics plus the Gallery shadow make decoding a non-image yield null; the picked
        // file is plain text named like a JPEG.
        vendor("1234", 7, 30, "A", "");
        EgresosTest.gastos(server);
        AdjuntoActivity a = evidence(login("1234"), 0, R.id.addgallery, AdjuntoActivity.class);
        File notImage = new File(tmp.newFolder("Download"), "IMG_0046.jpg");
        Files.write(notImage.toPath(), "no es una imagen".getBytes("UTF-8"));
        pick(a, notImage);
        upload(a, "Factura");
        // A file that does not decode is refused with its own toast, the button stays and no
        // server row is made.
        assertEquals("No se pudo cargar la Imagen", toast());
        assertEquals(View.VISIBLE, a.findViewById(R.id.upload).getVisibility());
        assertTrue(server.query("select * from gen_documentos").isEmpty());
    }

    @Test
    public void uploadsPhoto() throws Exception {
        vendor("1234", 7, 30, "A", "");
        EgresosTest.gastos(server);
        // Row 1's photo item opens FotoActivity, which upload and its ruta field accept as an
        // AdjuntoActivity.
        FotoActivity f = evidence(login("1234"), 1, R.id.addimage, FotoActivity.class);
        f.findViewById(R.id.foto).performClick();
        Intent camera = shadowOf(f).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera result carries a 64×48 bitmap in the "data" extra and no file; the upload
        // button shows at once, with no wait.
        shadowOf(f).receiveResult(camera, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888)));
        assertEquals(View.VISIBLE, f.findViewById(R.id.upload).getVisibility());

        upload(f, "Peaje");
        await(() -> f.isFinishing() || "Debe Sincronizar el Gasto!!".equals(toast()));
        assertEquals("Carga Completa", toast());
        Map<String, Object> doc = server.query("select * from gen_documentos").get(0);
        // Row 1 is expense 501, and the local row stores the same served URL as the server row.
        assertEquals("Peaje|501", doc.get("docu_nombre") + "|" + doc.get("docu_idcont"));
        assertArrayEquals(Files.readAllBytes(new File(f.ruta).toPath()), get(doc.get("docu_ruta").toString()));
        assertEquals(doc.get("docu_ruta"), EgresosTest.local("select docu_ruta from gen_documentos where docu_idcont=501").getString(0));
    }

    @Test
    public void showsExpenseImages() throws Exception {
        vendor("1234", 7, 30, "A", "");
        EgresosTest.gastos(server);
        // A file placed under the test folder's ftp/Datos/gastos is served at
        // server.url()/Datos/gastos, so only the first of the two documents below has an image
        // behind it.
        File kept = new File(tmp.getRoot(), "ftp/Datos/gastos/V12_IMG_0050.jpg");
        kept.getParentFile().mkdirs();
        Files.copy(picture("IMG_0050.jpg").toPath(), kept.toPath());
        // Documents for expenses 501 and 502; only 501 belongs to row 1.
        server.sql("insert into gen_documentos values (1, 7, null, 'Tiquete', ?, '', 501), (2, 7, null, 'Otro', ?, '', 502)",
                server.url() + "/Datos/gastos/V12_IMG_0050.jpg", server.url() + "/Datos/gastos/V12_IMG_0051.jpg");
        ImagenesActivity i = evidence(login("1234"), 1, R.id.showimage, ImagenesActivity.class);
        TableLayout table = (TableLayout) i.findViewById(R.id.tabla_cuerpo);
        // The header plus one row: the document of expense 502 is not listed.
        assertEquals(2, table.getChildCount());
        TableRow fila = (TableRow) table.getChildAt(1);
        assertEquals("Tiquete", ((TextView) fila.getChildAt(0)).getText().toString());
        ImageView imagen = (ImageView) fila.getChildAt(1);
        // The image arrives after the screen starts, so the test waits for a drawable.
        await(() -> imagen.getDrawable() != null);
        assertNotNull(((BitmapDrawable) imagen.getDrawable()).getBitmap());
    }

    /** MediaStore's getBitmap as a device runs it (Robolectric's stands in any file as a bitmap): no image, null. */
    @Implements(MediaStore.Images.Media.class)
    public static class Gallery {
        @Implementation
        protected static Bitmap getBitmap(ContentResolver cr, Uri url) throws IOException {
            // Opens the Uri through the resolver and lets BitmapFactory decode it, which gives
            // null for data that is not an image; the stream is closed either way.
            try (InputStream in = cr.openInputStream(url)) {
                return BitmapFactory.decodeStream(in);
            }
        }
    }
}
