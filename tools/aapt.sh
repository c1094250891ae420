#!/usr/bin/env bash
# AAR bağımlılıklarını açar ve kaynakları Debian'ın aapt'ı ile derler:
#   target/aar/*.aar        → sınıfları target/classes'a, kaynakları target/aar/<ad>/res'e
#   src/main/res + AAR res  → target/callerid.apk (Robolectric'in okuduğu kaynak paketi)
#   AAR paketlerinin R'leri → target/generated-sources/r (uygulamanın R.java'sı depodadır)
set -euo pipefail
cd "$(dirname "$0")/.."
hedef=target
mkdir -p "$hedef/classes"
paketler=()
kaynaklar=()
for aar in "$hedef"/aar/*.aar; do
  dizin="${aar%.aar}"
  rm -rf "$dizin" && mkdir -p "$dizin"
  unzip -q -o "$aar" -d "$dizin"
  [ -f "$dizin/classes.jar" ] && unzip -q -o "$dizin/classes.jar" -d "$hedef/classes"
  paketler+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dizin/AndroidManifest.xml" | head -n 1)")
  if [ -d "$dizin/res" ]; then
    # aapt, values içindeki <id name="…"/> biçimini tanımaz.
    find "$dizin/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    kaynaklar+=(-S "$dizin/res")
  fi
done
r="$hedef/generated-sources/r"
rm -rf "$r" && mkdir -p "$r"
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${kaynaklar[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -F "$hedef/callerid.apk" -J "$r" \
  --extra-packages "$(IFS=:; echo "${paketler[*]}")"
# Uygulamanın R'si src/main/java'dadır ve kimlikleri public.xml ile sabittir.
rm -f "$r/com/taldedor/callerid/R.java"
