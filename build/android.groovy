// Android build steps that Maven has no plugin for, run by gmavenplus before compiling:
// 1. resolves the Android libraries named in the pom (highest version wins), unpacks each AAR and
//    puts its classes.jar (and libs/*.jar) on the class paths;
// 2. runs Debian's aapt over the app's res/ and every library's res/, writing R classes and
//    target/resources.ap_, and tells Robolectric where the manifest, resources and assets are;
// 3. runs Debian's aidl over src/main/aidl;
// 4. copies the sources that compile (src/main/java less <android.excluded>) to target/src-main.
import groovy.xml.XmlSlurper
import java.nio.file.*
import java.util.zip.ZipFile
import org.apache.maven.artifact.handler.DefaultArtifactHandler
import org.eclipse.aether.RepositorySystem
import org.eclipse.aether.artifact.DefaultArtifact as AetherArtifact
import org.eclipse.aether.resolution.ArtifactDescriptorRequest
import org.eclipse.aether.resolution.ArtifactRequest
import org.apache.maven.artifact.versioning.ComparableVersion

def target = new File(project.build.directory)
def base = project.basedir
def props = project.properties
def system = session.container.lookup(RepositorySystem)
def repoSession = session.repositorySession
def repos = project.remoteProjectRepositories

// ---- 1. resolve the Android libraries -------------------------------------------------------
def listFile = new File(target, 'android-deps.txt')
def stamp = (props['android.main'] + props['android.test']).trim().replaceAll(/\s+/, ' ')
List<Map> libs = []
if (listFile.exists() && listFile.readLines()[0] == stamp) {
    listFile.readLines().drop(1).each { line ->
        def p = line.split('\t')
        libs << [g: p[0], a: p[1], v: p[2], scope: p[3], ext: p[4], file: new File(p[5])]
    }
} else {
    // Maven's own jars win; Kotlin's standard library and coroutines come from the pom alone.
    def known = project.artifacts.findAll { it.type != 'aar' }
        .collect { "${it.groupId}:${it.artifactId}".toString() } as Set
    def best = [:], scopes = [:], queue = []
    def roots = { String list, String scope ->
        list.trim().split(/\s+/).findAll { it }.each { queue << (it.split(':') as List) + scope }
    }
    roots(props['android.main'], 'compile')
    roots(props['android.test'], 'test')
    def cleanVersion = { String v -> v.replaceAll(/[\[\]()]/, '').split(',')[0].trim() }
    while (queue) {
        def (g, a, v, scope) = queue.remove(0)
        v = cleanVersion(v)
        def key = "$g:$a".toString()
        if (known.contains(key) || g == 'org.jetbrains.kotlin' || a.startsWith('kotlinx-coroutines')) continue
        def older = best[key]
        def higher = older == null || new ComparableVersion(v) > new ComparableVersion(older)
        def widened = scope == 'compile' && scopes[key] == 'test'
        if (!higher && !widened) continue
        if (higher) best[key] = v
        scopes[key] = (scope == 'compile' || scopes[key] == 'compile') ? 'compile' : 'test'
        try {
            def desc = system.readArtifactDescriptor(repoSession,
                new ArtifactDescriptorRequest(new AetherArtifact(g, a, 'pom', best[key]), repos, null))
            desc.dependencies.findAll { !it.optional && it.scope in ['compile', 'runtime', ''] }.each {
                queue << [it.artifact.groupId, it.artifact.artifactId, it.artifact.version, scopes[key]]
            }
            // A Kotlin multiplatform root stands for its -android or -jvm variant.
            if (higher && (g.startsWith('androidx') || g.startsWith('org.jetbrains')) && !(a =~ /-(android|jvm)$/)) {
                queue << [g, a + '-android', best[key], scopes[key]]
                queue << [g, a + '-jvm', best[key], scopes[key]]
            }
        } catch (Exception e) {
            log.debug("no descriptor for $key:${best[key]}")
        }
    }
    best.each { key, v ->
        def (g, a) = key.split(':')
        if (best.containsKey(key + '-android') || best.containsKey(key + '-jvm')) {
            if (libs.any { it.g == g && it.a in [a + '-android', a + '-jvm'] } || resolves(system, repoSession, repos, g, a, best)) return
        }
        for (ext in ['aar', 'jar']) {
            try {
                def res = system.resolveArtifact(repoSession,
                    new ArtifactRequest(new AetherArtifact(g, a, ext, v), repos, null))
                libs << [g: g, a: a, v: v, scope: scopes[key], ext: ext, file: res.artifact.file]
                break
            } catch (Exception ignored) { }
        }
    }
    target.mkdirs()
    listFile.text = ([stamp] + libs.collect { [it.g, it.a, it.v, it.scope, it.ext, it.file].join('\t') }).join('\n')
}

def handler = new DefaultArtifactHandler('jar')
handler.addedToClasspath = true
handler.language = 'java'
def aarRes = [], aarPackages = []
def added = []
libs.each { lib ->
    def jars = []
    if (lib.ext == 'aar') {
        def dir = new File(target, "aar/${lib.g}_${lib.a}-${lib.v}")
        if (!dir.exists()) {
            def zip = new ZipFile(lib.file)
            zip.entries().each { e ->
                if (e.directory) return
                def out = new File(dir, e.name)
                out.parentFile.mkdirs()
                out.bytes = zip.getInputStream(e).bytes
            }
            zip.close()
            fixLibraryResources(new File(dir, 'res'))
        }
        if (new File(dir, 'classes.jar').exists()) jars << new File(dir, 'classes.jar')
        new File(dir, 'libs').listFiles()?.findAll { it.name.endsWith('.jar') }?.each { jars << it }
        def res = new File(dir, 'res')
        def manifest = new File(dir, 'AndroidManifest.xml')
        if (res.exists() && res.list().length > 0 && lib.scope == 'compile' && manifest.exists()) {
            def pkg = new XmlSlurper().parse(manifest).@package.text()
            // The project ships its own R for androidx.viewpager; aapt must not write a second one.
            if (pkg && pkg != 'androidx.viewpager') { aarRes << res; aarPackages << pkg }
        }
    } else {
        jars << lib.file
    }
    jars.eachWithIndex { File jar, int i ->
        def art = new org.apache.maven.artifact.DefaultArtifact(lib.g, lib.a + (i == 0 ? '' : "-lib$i"),
            lib.v, lib.scope, 'jar', null, handler)
        art.file = jar
        art.resolved = true
        added << art
    }
}
def ours = added.collect { "${it.groupId}:${it.artifactId}".toString() } as Set
def all = new LinkedHashSet(project.artifacts.findAll { !ours.contains("${it.groupId}:${it.artifactId}".toString()) })
all.addAll(added)
project.setResolvedArtifacts(all)
project.setArtifacts(all)

// Whether a KMP root's variant (-android or -jvm) resolves, so the root itself is left out.
def resolves(system, repoSession, repos, String g, String a, Map best) {
    ['-android', '-jvm'].any { suffix ->
        def v = best[g + ':' + a + suffix]
        if (v == null) return false
        ['aar', 'jar'].any { ext ->
            try {
                system.resolveArtifact(repoSession, new ArtifactRequest(new AetherArtifact(g, a + suffix, ext, v), repos, null))
                true
            } catch (Exception ignored) { false }
        }
    }
}

// aapt1 reads neither <id name="x"/> nor attributes newer than the framework it links against.
def fixLibraryResources(File res) {
    if (!res.exists()) return
    res.eachFileRecurse { f ->
        if (!f.name.endsWith('.xml')) return
        def text = f.getText('UTF-8')
        def fixed = text.replaceAll(/<id name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
            .replaceAll(/<item name="android:lStar">[^<]*<\/item>/, '')
            .replaceAll(/\s+android:lStar="[^"]*"/, '')
            .replaceAll(/<attr name="android:lStar"\s*\/>/, '')
        if (fixed != text) f.setText(fixed, 'UTF-8')
    }
}

// ---- 2. resources -------------------------------------------------------------------------------
def gen = new File(target, 'generated-sources/r')
def resourcesApk = new File(target, 'resources.ap_')
def manifest = new File(base, 'src/main/AndroidManifest.xml')
def appRes = new File(base, 'src/main/res')
def assets = new File(base, 'src/main/assets')
def inputs = [manifest] + (appRes.exists() ? [appRes] : []) + (assets.exists() ? [assets] : [])
def newest = inputs.collect { f -> Files.walk(f.toPath()).map { it.toFile().lastModified() }.toList() }.flatten().max() ?: 0
if (manifest.exists() && (!resourcesApk.exists() || resourcesApk.lastModified() < newest || !gen.exists())) {
    gen.deleteDir(); gen.mkdirs()
    // aapt links against API 29: it gets a copy of the manifest without the newer attributes, while
    // Robolectric reads the manifest itself.
    def aaptManifest = new File(target, 'aapt/AndroidManifest.xml')
    aaptManifest.parentFile.mkdirs()
    aaptManifest.text = manifest.text.replaceAll(/\s+android:(dataExtractionRules|foregroundServiceType)="[^"]*"/, '')
    def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', aaptManifest.path,
               '-I', '/usr/share/android-framework-res/framework-res.apk',
               '-J', gen.path, '-F', resourcesApk.path]
    if (appRes.exists()) cmd += ['-S', appRes.path]
    aarRes.each { cmd += ['-S', it.path] }
    if (assets.exists()) cmd += ['-A', assets.path]
    if (aarPackages) cmd += ['--extra-packages', aarPackages.unique().join(':')]
    def proc = cmd.execute()
    def err = new StringBuilder()
    proc.consumeProcessOutput(new StringBuilder(), err)
    if (proc.waitFor() != 0) throw new IllegalStateException("aapt failed:\n$err")
    // The project's own R.java keeps the ids that res/values/public.xml fixes.
    new File(gen, 'tech/zenneria/callvault/R.java').delete()
}
def testConfig = new File(target, 'test-config/com/android/tools/test_config.properties')
testConfig.parentFile.mkdirs()
testConfig.text = """android_merged_manifest=${manifest.absolutePath}
android_resource_apk=${resourcesApk.absolutePath}
android_merged_assets=${assets.absolutePath}
android_custom_package=tech.zenneria.callvault
"""
project.addTestResource(new org.apache.maven.model.Resource(directory: new File(target, 'test-config').path))

// ---- 3. aidl --------------------------------------------------------------------------------------
def aidlDir = new File(base, 'src/main/aidl')
def aidlOut = new File(target, 'generated-sources/aidl')
if (aidlDir.exists()) {
    aidlOut.mkdirs()
    aidlDir.traverse(nameFilter: ~/.*\.aidl/) { f ->
        def proc = ['aidl', "-I${aidlDir.path}", "-o${aidlOut.path}", f.path].execute()
        def err = new StringBuilder()
        proc.consumeProcessOutput(new StringBuilder(), err)
        if (proc.waitFor() != 0) throw new IllegalStateException("aidl failed on $f:\n$err")
    }
}

// ---- 4. the sources that compile ------------------------------------------------------------------
def srcOut = new File(target, 'src-main').toPath()
def excluded = props['android.excluded'].trim().split(/\s+/).findAll { it }
    .collect { FileSystems.default.getPathMatcher("glob:$it") }
def wanted = [:]
def collect = { File root ->
    if (!root.exists()) return
    def rootPath = root.toPath()
    root.traverse(type: groovy.io.FileType.FILES) { f ->
        def rel = rootPath.relativize(f.toPath())
        if (!excluded.any { it.matches(rel) }) wanted[rel.toString()] = f
    }
}
collect(new File(base, 'src/main/java'))
collect(gen)
collect(aidlOut)
if (Files.exists(srcOut)) {
    srcOut.toFile().traverse(type: groovy.io.FileType.FILES) { f ->
        if (!wanted.containsKey(srcOut.relativize(f.toPath()).toString())) f.delete()
    }
}
wanted.each { rel, File f ->
    def out = srcOut.resolve(rel).toFile()
    if (!out.exists() || out.lastModified() != f.lastModified() || out.length() != f.length()) {
        out.parentFile.mkdirs()
        out.bytes = f.bytes
        out.lastModified = f.lastModified()
    }
}
