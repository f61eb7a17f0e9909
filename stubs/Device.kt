// Sustituto de las partes del teléfono que Robolectric no trae: registra en el host el key store
// (KeyStoreStub), el MediaStore (MediaStoreStub) y el proveedor de documentos (DocumentsStub),
// los dos últimos sobre la misma carpeta raíz, como el almacenamiento interno real.
package stubs

import android.Manifest
import android.app.AppOpsManager
import android.app.Application
import android.content.ContentProvider
import android.content.pm.ProviderInfo
import android.provider.MediaStore
import java.io.File
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowEnvironment

object Device {
    lateinit var media: MediaStoreStub
        private set
    lateinit var docs: DocumentsStub
        private set
    private var app: Application? = null

    /** Una vez por test (cada test trae su Application); repetir con la misma app y raíz no hace nada. */
    fun install(app: Application, root: File) {
        if (this.app === app && media.root == root) return
        KeyStoreStub.install()
        // La misma carpeta es el almacenamiento interno (Environment) que ven FileRepository y
        // Environment.isExternalStorageManager().
        ShadowEnvironment.setExternalStorageDirectory(root.toPath())
        ShadowEnvironment.addExternalDir(root.path)
        // Como un teléfono recién instalado: sin "Acceso a todos los archivos" (Robolectric lo da
        // por concedido); lo decide el permiso MANAGE_EXTERNAL_STORAGE.
        shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(
            AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.applicationInfo.uid, app.packageName, AppOpsManager.MODE_DEFAULT)
        root.mkdirs()
        media = MediaStoreStub(root)
        registrar(app, media, MediaStore.AUTHORITY)
        docs = DocumentsStub(root)
        // DocumentsProvider exige exported, grantUriPermissions y MANAGE_DOCUMENTS.
        docs.attachInfo(app, info(app, docs, DocumentsStub.AUTHORITY).apply {
            grantUriPermissions = true
            readPermission = Manifest.permission.MANAGE_DOCUMENTS
            writePermission = Manifest.permission.MANAGE_DOCUMENTS
        })
        registrar(app, DocumentsStub.Frente(docs), DocumentsStub.AUTHORITY)
        this.app = app
    }

    /** Lo mismo que ContentProviderController.create(info), pero con la app recibida. */
    private fun registrar(app: Application, p: ContentProvider, autoridad: String) {
        p.attachInfo(app, info(app, p, autoridad))
        ShadowContentResolver.registerProviderInternal(autoridad, p)
    }

    private fun info(app: Application, p: ContentProvider, autoridad: String) = ProviderInfo().apply {
        authority = autoridad
        exported = true
        name = p.javaClass.name
        packageName = app.packageName
    }
}
