// Android build steps that Maven lacks, run by gmavenplus (pom.xml).
// step "aar" (initialize): each AAR dependency's classes.jar goes on the class paths in the AAR's own scope,
//   and an R class is written for each AAR's package from its R.txt (androidx code reads them at run time).
// step "generate" (generate-sources): Debian's aapt makes the SDK's R and the resource APK that Robolectric loads;
//   stubs/ (the stand-ins) and the AARs' R classes compile to target/stub-classes, which goes on main's compile
//   class path (provided) and the test class path, never into the SDK's jar; example/ is a test source root.
import java.util.zip.ZipFile
import javax.tools.ToolProvider
import org.apache.maven.artifact.DefaultArtifact
import org.apache.maven.artifact.handler.DefaultArtifactHandler

def aapt = project.properties["aapt"]
def framework_res = project.properties["framework.res"]
def target = new File(project.build.directory)
def base = project.basedir
def jarHandler = new DefaultArtifactHandler('jar')
jarHandler.addedToClasspath = true

def run(List cmd) {
    def proc = cmd.execute()
    def out = new StringBuilder()
    proc.waitForProcessOutput(out, out)
    if (proc.exitValue() != 0) {
        throw new RuntimeException("${cmd.join(' ')} failed:\n${out}")
    }
}

if (step == 'aar') {
    def aarRoot = new File(target, 'aar')
    def rRoot = new File(target, 'aar-r')
    project.artifacts.findAll { it.type == 'aar' }.each { artifact ->
        def dir = new File(aarRoot, "${artifact.groupId}.${artifact.artifactId}-${artifact.version}")
        def classes = new File(dir, 'classes.jar')
        def zip = new ZipFile(artifact.file)
        if (!classes.exists()) {
            dir.mkdirs()
            def entry = zip.getEntry('classes.jar')
            classes.bytes = entry ? zip.getInputStream(entry).bytes : new byte[0]
        }
        def rTxt = zip.getEntry('R.txt')
        def manifest = zip.getEntry('AndroidManifest.xml')
        if (rTxt && manifest) {
            def pkg = (zip.getInputStream(manifest).text =~ /package="([^"]+)"/)[0][1]
            def types = [:].withDefault { [] }
            zip.getInputStream(rTxt).eachLine { line ->
                def m = line =~ /^(int(?:\[\])?) (\w+) (\w+) (.*)$/
                if (m) {
                    types[m[0][2]] << "public static ${m[0][1]} ${m[0][3]} = ${m[0][1] == 'int' ? (m[0][2] == 'id' && m[0][4] == '0x0' ? String.format('0x7e%06x', m[0][3].hashCode() & 0xffffff) : m[0][4]) : 'new int[] ' + m[0][4]};"
                }
            }
            def file = new File(rRoot, pkg.replace('.', '/') + '/R.java')
            file.parentFile.mkdirs()
            file.text = "package ${pkg};\npublic final class R {\n" + types.collect { type, fields ->
                "public static final class ${type} {\n${fields.join('\n')}\n}"
            }.join('\n') + '\n}\n'
        }
        zip.close()
        artifact.file = classes
        artifact.artifactHandler = jarHandler
    }
}

if (step == 'generate') {
    // The SDK's R and resource APK
    def rDir = new File(target, 'generated-sources/r')
    def apk = new File(target, 'ghsdk-resources.ap_')
    rDir.mkdirs()
    run([aapt, 'package', '-f', '-m', '-J', rDir.path, '-M', "${base}/src/main/AndroidManifest.xml",
         '-S', "${base}/src/main/res", '-I', framework_res, '-F', apk.path])
    project.addCompileSourceRoot(rDir.path)
    project.addTestCompileSourceRoot(new File(base, 'example').path)

    // Robolectric finds the manifest, resource APK and R package through this file on the test class path
    def config = new File(target, 'test-classes/com/android/tools/test_config.properties')
    config.parentFile.mkdirs()
    config.text = "android_merged_manifest=${base}/src/main/AndroidManifest.xml\n" +
            "android_resource_apk=${apk}\nandroid_custom_package=com.bradero.ghsdk\n"

    // The stand-ins, with the SDK's sources on their source path (only stubs/ and the AARs' R classes are written)
    def stubClasses = new File(target, 'stub-classes')
    stubClasses.mkdirs()
    def sources = []
    [new File(base, 'stubs'), new File(target, 'aar-r')].findAll { it.exists() }.each { dir ->
        dir.eachFileRecurse { if (it.name.endsWith('.java')) sources << it }
    }
    def classPath = project.artifacts.collect { it.file.path }.join(File.pathSeparator)
    def sourcePath = ["${base}/src/main/java", rDir.path, "${base}/stubs"].join(File.pathSeparator)
    def javac = ToolProvider.systemJavaCompiler
    def args = ['-d', stubClasses.path, '-classpath', classPath, '-sourcepath', sourcePath, '-implicit:none',
                '-proc:none', '-nowarn', '-encoding', 'UTF-8', '--release', '17'] + sources.collect { it.path }
    if (javac.run(null, null, null, args as String[]) != 0) {
        throw new RuntimeException('stubs/ did not compile')
    }
    def stubs = new DefaultArtifact('com.bradero.ghsdk', 'stubs', '0', 'provided', 'jar', null, jarHandler)
    stubs.file = stubClasses
    // Maven filters the resolved artifacts anew for each later plugin, so the stand-ins join the resolved set
    def artifacts = new LinkedHashSet(project.artifacts)
    artifacts << stubs
    project.resolvedArtifacts = artifacts
}
