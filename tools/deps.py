#!/usr/bin/env python3
"""Resolves the whole runtime closure of the app's libraries and writes it, flat, into pom.xml.

Maven cannot resolve androidx/Google AARs transitively (their POMs name AAR dependencies without
<type>aar</type>, siblings pin each other with [x,x] ranges, KMP modules keep their classes in
-android/-jvm artifacts). This script reads Gradle .module files (or POMs where there are none),
takes the highest version asked for per artifact (FORCE pins a library family to one version),
and writes every artifact with its type and a *:* exclusion between the markers in pom.xml.
Usage: python3 tools/deps.py   (run from the project root; needs network access to the registry)
"""
import json, re, sys, urllib.request, xml.etree.ElementTree as ET

REPO = "https://repo.maven.apache.org/maven2"
ROOTS = """
org.jetbrains.kotlin:kotlin-stdlib:2.3.21
org.jetbrains.kotlinx:kotlinx-coroutines-android:1.10.2
androidx.appcompat:appcompat:1.7.1
com.google.android.material:material:1.12.0
androidx.core:core-ktx:1.16.0
androidx.activity:activity-ktx:1.10.1
androidx.activity:activity-compose:1.10.1
androidx.fragment:fragment-ktx:1.8.8
androidx.lifecycle:lifecycle-viewmodel-ktx:2.10.0
androidx.lifecycle:lifecycle-livedata-ktx:2.10.0
androidx.lifecycle:lifecycle-runtime-ktx:2.10.0
androidx.lifecycle:lifecycle-process:2.10.0
androidx.lifecycle:lifecycle-runtime-compose:2.10.0
androidx.lifecycle:lifecycle-viewmodel-compose:2.10.0
androidx.lifecycle:lifecycle-extensions:2.2.0
androidx.recyclerview:recyclerview:1.4.0
androidx.constraintlayout:constraintlayout:2.2.1
androidx.room:room-runtime:2.6.1
androidx.room:room-ktx:2.6.1
androidx.work:work-runtime-ktx:2.10.0
androidx.paging:paging-runtime:3.4.0
androidx.datastore:datastore-preferences:1.1.7
androidx.databinding:viewbinding:8.7.2
androidx.swiperefreshlayout:swiperefreshlayout:1.1.0
androidx.viewpager2:viewpager2:1.1.0
androidx.localbroadcastmanager:localbroadcastmanager:1.1.0
androidx.browser:browser:1.8.0
androidx.preference:preference-ktx:1.2.1
androidx.exifinterface:exifinterface:1.4.1
androidx.multidex:multidex:2.0.1
androidx.legacy:legacy-support-core-ui:1.0.0
androidx.dynamicanimation:dynamicanimation:1.1.0
androidx.webkit:webkit:1.12.1
androidx.transition:transition:1.5.0
androidx.navigation:navigation-compose:2.9.0
androidx.compose.ui:ui:1.12.1
androidx.compose.ui:ui-tooling:1.12.1
androidx.compose.ui:ui-tooling-preview:1.12.1
androidx.compose.foundation:foundation:1.12.1
androidx.compose.animation:animation:1.12.1
androidx.compose.runtime:runtime:1.12.1
androidx.compose.runtime:runtime-livedata:1.12.1
androidx.compose.material3:material3:1.4.0
androidx.compose.material:material-icons-core:1.7.8
com.google.dagger:dagger:2.61
javax.inject:javax.inject:1
com.google.code.gson:gson:2.13.2
com.squareup.okhttp3:okhttp:4.12.0
com.squareup.okhttp3:logging-interceptor:4.12.0
com.squareup.retrofit2:retrofit:2.11.0
com.squareup.retrofit2:converter-gson:2.11.0
org.greenrobot:eventbus:3.2.0
com.jakewharton.timber:timber:5.0.1
org.jdeferred.v2:jdeferred-core:2.0.0
com.evernote:android-job:1.4.3
com.squareup.picasso:picasso:2.71828
com.nostra13.universalimageloader:universal-image-loader:1.9.5
com.android.volley:volley:1.2.1
com.amazonaws:aws-android-sdk-s3:2.81.1
com.amazonaws:aws-android-sdk-core:2.81.1
com.google.firebase:firebase-messaging:26.0.1
com.google.firebase:firebase-crashlytics:20.0.6
com.google.firebase:firebase-dynamic-links:18.0.0
com.google.android.gms:play-services-base:18.10.0
com.google.android.gms:play-services-location:21.3.0
com.google.android.play:app-update:2.1.0
com.google.ar:core:1.56.0
com.google.android.exoplayer:exoplayer-core:2.19.1
com.google.android.exoplayer:exoplayer-ui:2.19.1
com.github.mhiew:android-pdf-viewer:3.2.0-beta.3
com.github.gcacace:signature-pad:1.3.1
com.github.lzyzsd:circleprogress:1.1.0
com.hbb20:ccp:2.7.3
com.googlecode.libphonenumber:libphonenumber:8.13.52
com.journeyapps:zxing-android-embedded:4.3.0
com.otaliastudios:cameraview:2.7.2
com.rockerhieu.emojicon:library:1.3.1
com.twilio:audioswitch:1.2.0
de.javagl:obj:0.4.0
de.keyboardsurfer.android.widget:crouton:1.8.5
io.noties.markwon:core:4.6.2
io.noties.markwon:image:4.6.2
io.noties.markwon:linkify:4.6.2
net.sourceforge.streamsupport:streamsupport:1.7.4
net.glxn.qrgen:core:2.0
net.yslibrary.keyboardvisibilityevent:keyboardvisibilityevent:2.3.0
com.github.permissions-dispatcher:permissionsdispatcher:4.9.2
com.google.guava:guava:33.4.8-android
io.coil-kt:coil-compose:2.7.0
com.caverock:androidsvg-aar:1.4
com.davemorrissey.labs:subsampling-scale-image-view-androidx:3.10.0
org.apache.commons:commons-lang3:3.17.0
commons-io:commons-io:2.18.0
org.apache.commons:commons-compress:1.27.1
org.jsoup:jsoup:1.18.3
com.google.code.findbugs:jsr305:3.0.2
com.facebook.stetho:stetho:1.6.0
"""
# one version per library family; artifacts left out (not served, given by android-all, or native code the JVM
# cannot load: pdfium-android, a stand-in in stubs/com/shockwave/pdfium); of the old support library only
# exifinterface, which Picasso 2.71828 reads a file's orientation with
FORCE = {"androidx.lifecycle": "2.10.0", "org.jetbrains.kotlin": "2.3.21", "androidx.room": "2.6.1", "androidx.paging": "3.4.0",
         "androidx.compose.ui": "1.12.1", "androidx.compose.foundation": "1.12.1",
         "androidx.compose.runtime": "1.12.1", "androidx.compose.animation": "1.12.1",
         "org.jetbrains.kotlinx:kotlinx-coroutines": "1.10.2"}
KEEP_OLD = {"androidx.lifecycle:lifecycle-extensions": "2.2.0"}
SKIP = re.compile(r"^(com\.android\.support:(?!exifinterface$)|junit:|org\.jetbrains\.kotlin:kotlin-stdlib-common|"
                  r"com\.google\.guava:listenablefuture$|com\.github\.mhiew:pdfium-android$)")

cache = {}


def fetch(path):
    if path not in cache:
        try:
            with urllib.request.urlopen(f"{REPO}/{path}", timeout=60) as r:
                cache[path] = r.read().decode("utf-8", "replace")
        except Exception:
            cache[path] = None
    return cache[path]


def vkey(v):
    return [(0, int(p)) if p.isdigit() else (-1, p) for p in re.split(r"[.\-]", v)]


def forced(ga, v):
    if ga in KEEP_OLD:
        return KEEP_OLD[ga]
    g = ga.split(":")[0]
    for k, fv in FORCE.items():
        if ga.startswith(k) and (":" in k or g == k):
            return fv
    return v


def served(ga, v):
    g, a = ga.split(":")
    return v in re.findall(r"<version>([^<]+)", fetch(f"{g.replace('.', '/')}/{a}/maven-metadata.xml") or "")


def clean(v):
    m = re.match(r"^[\[(]([^,\])]*)", v or "")
    return (m.group(1) if m else v) or None


def pom_info(g, a, v, depth=0):
    text = fetch(f"{g.replace('.', '/')}/{a}/{v}/{a}-{v}.pom")
    if text is None:
        return None
    text = re.sub(r'\sxmlns="[^"]+"', "", text, count=1)
    root = ET.fromstring(text)
    props, mgmt, packaging = {}, {}, root.findtext("packaging") or "jar"
    parent = root.find("parent")
    if parent is not None and depth < 8:
        pi = pom_info(parent.findtext("groupId"), parent.findtext("artifactId"), parent.findtext("version"), depth + 1)
        if pi:
            props.update(pi["props"]); mgmt.update(pi["mgmt"])
    props.update({"project.version": v, "pom.version": v, "version": v, "project.groupId": g})
    for p in root.find("properties") or []:
        props[p.tag] = (p.text or "").strip()

    def sub(s):
        for _ in range(5):
            s = re.sub(r"\$\{([^}]+)\}", lambda m: props.get(m.group(1), m.group(0)), s or "")
        return s
    for d in root.findall("dependencyManagement/dependencies/dependency"):
        key = sub(d.findtext("groupId")) + ":" + sub(d.findtext("artifactId"))
        if d.findtext("scope") == "import":
            bi = pom_info(*key.split(":"), clean(sub(d.findtext("version"))), depth + 1)
            if bi:
                mgmt.update(bi["mgmt"])
        else:
            mgmt[key] = clean(sub(d.findtext("version")))
    deps = []
    for d in root.findall("dependencies/dependency"):
        if d.findtext("scope") in ("test", "provided", "system") or d.findtext("optional") == "true":
            continue
        key = sub(d.findtext("groupId")) + ":" + sub(d.findtext("artifactId"))
        ver = clean(sub(d.findtext("version"))) or mgmt.get(key)
        if ver:
            deps.append((key, ver))
    return {"props": props, "mgmt": mgmt, "deps": deps, "type": {"aar": "aar", "pom": "pom"}.get(packaging, "jar")}


def info(ga, v):
    """(type, deps, redirect) of one artifact version."""
    g, a = ga.split(":")
    text = fetch(f"{g.replace('.', '/')}/{a}/{v}/{a}-{v}.module")
    if text:
        mod = json.loads(text)
        vs = [x for x in mod.get("variants", []) if x.get("attributes", {}).get("org.gradle.usage") == "java-runtime"
              and x.get("attributes", {}).get("org.gradle.category", "library") == "library"]
        def rank(x):
            plat = x["attributes"].get("org.jetbrains.kotlin.platform.type")
            return {"androidJvm": 0, "jvm": 1, None: 2}.get(plat, 9)
        vs.sort(key=rank)
        if vs and rank(vs[0]) < 9:
            var = vs[0]
            if "available-at" in var:
                at = var["available-at"]
                return None, [], (f"{at['group']}:{at['module']}", at["version"])
            files = [f["name"] for f in var.get("files", [])]
            typ = "aar" if any(f.endswith(".aar") for f in files) else ("jar" if files else "pom")
            deps = []
            for d in var.get("dependencies", []):
                ver = d.get("version", {})
                ver = ver.get("strictly") or ver.get("requires") or ver.get("prefers")
                if ver:
                    deps.append((f"{d['group']}:{d['module']}", clean(ver)))
            return typ, deps, None
    pi = pom_info(g, a, v)
    if pi is None:  # the registry serves only some versions: take the nearest newer one
        meta = fetch(f"{g.replace('.', '/')}/{a}/maven-metadata.xml") or ""
        newer = sorted((x for x in re.findall(r"<version>([^<]+)", meta) if vkey(x) > vkey(v)), key=vkey)
        if not newer:
            sys.exit(f"not found: {ga}:{v}")
        print(f"{ga}:{v} not served, taking {newer[0]}")
        return None, [], (ga, newer[0])
    typ = pi["type"]
    if typ == "jar" and fetch(f"{g.replace('.', '/')}/{a}/{v}/{a}-{v}.jar") is None:
        typ = "aar"  # some POMs say jar for an AAR
    return typ, pi["deps"], None


def main():
    chosen, types = {}, {}
    for line in ROOTS.split():
        g, a, v = line.split(":")
        chosen[f"{g}:{a}"] = v
    roots = list(chosen)
    while True:
        changed, seen, queue = False, set(), list(roots)
        while queue:
            ga = queue.pop()
            if ga in seen or SKIP.search(ga):
                continue
            seen.add(ga)
            typ, deps, redirect = info(ga, chosen[ga])
            if redirect and redirect[0] == ga:
                chosen[ga] = redirect[1]
                seen.discard(ga)
                queue.append(ga)
                continue
            if redirect:
                deps, typ = [redirect], "pom"
            types[ga] = typ
            for dga, dv in deps:
                dv = forced(dga, dv)
                if dga not in chosen or (vkey(dv) > vkey(chosen[dga]) and dga not in KEEP_OLD):
                    changed |= dga in chosen
                    chosen[dga] = dv
                queue.append(dga)
        # androidx libraries of one group move together (Gradle aligns them by constraints)
        top = {}
        for ga in seen:
            g = ga.split(":")[0]
            if g.startswith("androidx.") and ga not in KEEP_OLD:
                top[g] = max(top.get(g, chosen[ga]), chosen[ga], key=vkey)
        for ga in seen:
            g = ga.split(":")[0]
            if g in top and vkey(top[g]) > vkey(chosen[ga]) and ga not in KEEP_OLD and served(ga, top[g]):
                chosen[ga], changed = top[g], True
        if not changed:
            break
    out = []
    for ga in sorted(seen):
        if types[ga] == "pom":
            continue
        g, a = ga.split(":")
        t = "\n      <type>aar</type>" if types[ga] == "aar" else ""
        out.append(f"    <dependency>\n      <groupId>{g}</groupId>\n      <artifactId>{a}</artifactId>\n"
                   f"      <version>{chosen[ga]}</version>{t}\n      <exclusions><exclusion><groupId>*</groupId>"
                   f"<artifactId>*</artifactId></exclusion></exclusions>\n    </dependency>")
    pom = open("pom.xml").read()
    start, end = "<!-- deps:begin -->", "<!-- deps:end -->"
    pom = pom[:pom.index(start) + len(start)] + "\n" + "\n".join(out) + "\n    " + pom[pom.index(end):]
    open("pom.xml", "w").write(pom)
    print(f"{len(out)} artifacts ({sum(types[g] == 'aar' for g in seen)} aar)")


if __name__ == "__main__":
    main()
