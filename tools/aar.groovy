// Maven puts no AAR on a class path. Before compiling, this unpacks each resolved AAR's classes
// (and libs/*.jar) into target/classes (test AARs into target/test-classes), then has Debian's aapt
// package the app's resources with the AARs' into the resource apk that Robolectric loads, and
// write the AARs' R classes. The app's own R.java stays: aapt's copy of it is dropped.
import groovy.xml.XmlSlurper
import java.util.zip.ZipFile

def unzip(File zip, File dest, Closure want = { true }) {
    new ZipFile(zip).withCloseable { z ->
        z.entries().each { e ->
            if (e.directory || !want(e.name)) return
            def f = new File(dest, e.name)
            f.parentFile.mkdirs()
            f.withOutputStream { it << z.getInputStream(e) }
        }
    }
}

def base = project.basedir
def target = new File(project.build.directory)
def work = new File(target, 'aar')
def resDirs = []
def pkgs = [] as LinkedHashSet
project.artifacts.findAll { it.type == 'aar' }.each { a ->
    def dir = new File(work, "${a.groupId}-${a.artifactId}")
    def res = new File(dir, 'res')
    if (!dir.exists()) {
        unzip(a.file, dir)
        // aapt reads the older form of a few tags that the AARs' resource tables use.
        if (res.directory) res.eachFileRecurse { f ->
            if (f.name.endsWith('.xml') && f.parentFile.name.startsWith('values'))
                f.text = f.text.replaceAll(/<id name=/, '<item type="id" name=')
                        .replaceAll(/<attr name="android:lStar"\s*\/>/, '')   // newer than Debian's framework
        }
    }
    def dest = new File(a.scope == 'test' ? project.build.testOutputDirectory : project.build.outputDirectory)
    def jars = [new File(dir, 'classes.jar')] + (new File(dir, 'libs').listFiles()?.toList() ?: [])
    jars.findAll { it.name.endsWith('.jar') && it.exists() }.each { j ->
        unzip(j, dest) { n -> !n.startsWith('META-INF/') || n.endsWith('.kotlin_module') || n.startsWith('META-INF/services/') }
    }
    if (res.directory) resDirs << res
    def m = new File(dir, 'AndroidManifest.xml')
    if (m.exists()) {
        def p = new XmlSlurper().parse(m).@package.text()
        if (p) pkgs << p
    }
}

def framework = '/usr/share/android-framework-res/framework-res.apk'
def gen = new File(target, 'generated-sources/r')
def apk = new File(target, 'resources.ap_')
gen.mkdirs()
def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
           '-M', "$base/src/main/AndroidManifest.xml", '-I', framework,
           '-S', "$base/src/main/res"] + resDirs.collectMany { ['-S', it.path] } +
          ['-A', "$base/src/main/assets", '-J', gen.path, '-F', apk.path,
           '--extra-packages', pkgs.join(':')]
def proc = cmd.execute()
def err = new StringBuffer()
proc.consumeProcessErrorStream(err)
proc.inputStream.text
if (proc.waitFor() != 0) throw new RuntimeException("aapt failed:\n$err")
new File(gen, 'com/lorvilix/showtrax/R.java').delete()
project.addCompileSourceRoot(gen.path)

// Robolectric reads this from the test class path.
def cfg = new File(project.build.testOutputDirectory, 'com/android/tools/test_config.properties')
cfg.parentFile.mkdirs()
cfg.text = """android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_resource_apk=$apk
android_custom_package=com.lorvilix.showtrax
"""
