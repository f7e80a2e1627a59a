// Build step for an Android app built by Maven: Maven puts no AAR on a class path, so each resolved
// AAR is unpacked and re-pointed at its classes.jar; then Debian's aapt links the app's resources
// with those of the libraries into the APK that Robolectric loads, and writes the libraries' R
// classes. The app keeps its own R.java, whose ids res/values/public.xml pins and this checks.
import groovy.xml.XmlSlurper
import java.util.zip.ZipFile
import org.apache.maven.artifact.handler.DefaultArtifactHandler

def base = project.basedir
def target = new File(project.build.directory)
def gen = new File(target, 'generated-sources/aapt')
def jar = new DefaultArtifactHandler('jar')
jar.addedToClasspath = true

def resDirs = []
def packages = []
project.artifacts.findAll { it.type == 'aar' }.each { a ->
    def dir = new File(target, "aar/${a.groupId}-${a.artifactId}")
    if (!dir.exists()) {
        new ZipFile(a.file).withCloseable { z ->
            z.entries().each { e ->
                def f = new File(dir, e.name)
                if (e.directory) { f.mkdirs(); return }
                f.parentFile.mkdirs()
                f.bytes = z.getInputStream(e).bytes
            }
        }
        // Debian's aapt reads neither aapt2's short <id name="…"/> nor the android:lStar attribute,
        // which its framework-res.apk (API 29) lacks.
        if (new File(dir, 'res').directory) new File(dir, 'res').eachFileRecurse { f ->
            if (f.name.endsWith('.xml') && f.parentFile.name.startsWith('values'))
                f.text = f.text.replaceAll(/<id name=/, '<item type="id" name=')
                    .replaceAll(/\s*<attr name="android:lStar"\s*\/>/, '')
        }
    }
    a.file = new File(dir, 'classes.jar')
    a.artifactHandler = jar
    def res = new File(dir, 'res')
    if (res.directory && res.list().length > 0) {
        resDirs << res
        packages << new XmlSlurper().parse(new File(dir, 'AndroidManifest.xml')).@package.text()
    }
}

gen.mkdirs()
def apk = new File(target, 'resources.apk')
def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', "$base/src/main/AndroidManifest.xml",
           '-I', '/usr/share/android-framework-res/framework-res.apk', '-A', "$base/src/main/assets",
           '-S', "$base/src/main/res"] + resDirs.collectMany { ['-S', it.path] } +
          ['--extra-packages', packages.unique().join(':'), '-F', apk.path, '-J', gen.path]
def p = cmd.execute()
def err = new StringBuffer()
p.consumeProcessErrorStream(err)
p.inputStream.text
if (p.waitFor() != 0) throw new RuntimeException("aapt failed:\n$err")

// aapt's own copy of the app's R is discarded; each id that R.java gives must be the one linked.
def ids = { File f ->
    def out = [:]
    def type = null
    f.eachLine { l ->
        def t = l =~ /class (\w+) \{/
        if (t) type = t[0][1]
        def m = l =~ /int (\w+)\s*=\s*(0x[0-9a-f]+);/
        if (m) out["$type.${m[0][1]}"] = m[0][2]
    }
    out
}
def appR = new File(gen, 'ar/bridalix/diagnostico/R.java')
def linked = ids(appR)
ids(new File(base, 'src/main/java/ar/bridalix/diagnostico/R.java')).each { k, v ->
    if (linked[k] != null && linked[k] != v) throw new RuntimeException("R.$k is $v in R.java but ${linked[k]} in the APK")
}
appR.delete()
project.addCompileSourceRoot(gen.path)
project.addTestCompileSourceRoot(new File(base, 'stubs').path)

def config = new File(target, 'test-classes/com/android/tools/test_config.properties')
config.parentFile.mkdirs()
config.text = "android_resource_apk=${apk.path}\n"
