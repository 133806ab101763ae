#!/usr/bin/env bash
# Maven puts no AAR on a class path: this unpacks each AAR that copy-dependencies left in $1, puts
# its classes.jar into the main classes ($3), or the test classes ($4) for the test-only
# androidx.test monitor, and makes the R classes that the AARs' code loads (R$id and the rest) in $2
# from each R.txt and the package in its manifest. R.txt gives 0x0 for every id, which View.setTag
# refuses, so each type and name gets its own 0x7f value, the same in every package.
set -eu
aars=$1; out=$2; classes=$3; testClasses=$4
rm -rf "$out"; mkdir -p "$out" "$classes" "$testClasses"
for aar in "$aars"/*.aar; do
  dir=${aar%.aar}; rm -rf "$dir"; mkdir -p "$dir"
  (cd "$dir" && jar xf "$aar")
  dest=$classes; [[ $(basename "$dir") =~ ^(monitor|espresso-idling-resource)$ ]] && dest=$testClasses
  [[ -f $dir/classes.jar ]] && (cd "$dest" && jar xf "$dir/classes.jar")
  [[ -s $dir/R.txt && -f $dir/AndroidManifest.xml ]] || continue
  pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  mkdir -p "$out/${pkg//.//}"
  echo "$pkg $dir/R.txt"
done | sort -u | awk -v out="$out" '
  { pkg = $1; file = $2; dir = pkg; gsub(/\./, "/", dir); path = out "/" dir "/R.java"
    n = 0; split("", types); split("", body)
    while ((getline line < file) > 0) {
      split(line, f, " "); kind = f[1]; type = f[2]; name = f[3]
      if (!(type in types)) { types[type] = 1; order[++n] = type; body[type] = "" }
      if (kind == "int[]") {
        value = substr(line, index(line, "{")); gsub(/[{}]/, "", value)
        body[type] = body[type] "    public static final int[] " name " = {" value "};\n"
      } else {
        if (type == "styleable") value = f[4]
        else { key = type "/" name; if (!(key in ids)) ids[key] = sprintf("0x%x", 2130706432 + (++count)); value = ids[key] }
        body[type] = body[type] "    public static final int " name " = " value ";\n"
      }
    }
    close(file)
    printf "package %s;\n\npublic final class R {\n", pkg > path
    for (i = 1; i <= n; i++) printf "  public static final class %s {\n%s  }\n", order[i], body[order[i]] > path
    printf "}\n" > path; close(path) }'
