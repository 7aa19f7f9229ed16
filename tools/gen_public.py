#!/usr/bin/env python3
"""Writes src/main/res/values/public.xml (and ids.xml) so that aapt gives every resource
under src/main/res the id the committed com/ixsarix/uniphone/R.java holds for it.
Run from the project's root after adding or removing a resource; warns of names R.java lacks."""
import os, re, sys
import xml.etree.ElementTree as ET

RES = 'src/main/res'
R_JAVA = 'src/main/java/com/ixsarix/uniphone/R.java'
# Raw resources (the ringtones) are reached by name (android.resource://<package>/raw/<name>), so
# R.java has no raw class: they are pinned to the type id R.java leaves free, in name order.
RAW_TYPE = 0x7f05
VALUE_TAGS = {'string': 'string', 'string-array': 'array', 'array': 'array', 'integer-array': 'array',
              'bool': 'bool', 'integer': 'integer', 'color': 'color', 'dimen': 'dimen', 'attr': 'attr'}


def r_ids():
    ids, kind = {}, None
    for line in open(R_JAVA):
        m = re.match(r'\s*public static final class (\w+)', line)
        if m:
            kind = m.group(1)
        m = re.match(r'\s*public static final int (\w+) = (0x[0-9a-fA-F]+);', line)
        if m and kind != 'styleable':
            ids[(kind, m.group(1))] = m.group(2).lower()
    return ids


def defined():
    found = set()
    for folder in sorted(os.listdir(RES)):
        kind = folder.split('-')[0]
        for name in sorted(os.listdir(os.path.join(RES, folder))):
            path = os.path.join(RES, folder, name)
            if kind == 'values':
                if name in ('public.xml', 'ids.xml'):
                    continue
                for el in ET.parse(path).getroot().iter():
                    t = VALUE_TAGS.get(el.tag) or (el.get('type') if el.tag == 'item' else None)
                    if t and el.get('name') and not el.get('name').startswith('android:'):
                        found.add((t, el.get('name')))
            else:
                found.add((kind, name.split('.')[0]))
                if kind in ('layout', 'menu'):
                    for m in re.finditer(r'@\+id/(\w+)', open(path).read()):
                        found.add(('id', m.group(1)))
    return found


def main():
    ids = r_ids()
    found = defined()
    for i, name in enumerate(sorted(name for kind, name in found if kind == 'raw')):
        ids[('raw', name)] = '0x%04x%04x' % (RAW_TYPE, i)
    missing = sorted(f for f in found if f not in ids)
    for kind, name in missing:
        print('not in R.java: %s/%s' % (kind, name), file=sys.stderr)
    pinned = sorted((ids[f], f) for f in found if f in ids)
    with open(os.path.join(RES, 'values', 'public.xml'), 'w') as out:
        out.write('<?xml version="1.0" encoding="utf-8"?>\n<!-- Written by tools/gen_public.py from R.java. -->\n<resources>\n')
        for value, (kind, name) in pinned:
            out.write('    <public type="%s" name="%s" id="%s" />\n' % (kind, name, value))
        out.write('</resources>\n')
    with open(os.path.join(RES, 'values', 'ids.xml'), 'w') as out:
        out.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
        for value, (kind, name) in pinned:
            if kind == 'id':
                out.write('    <item type="id" name="%s" />\n' % name)
        out.write('</resources>\n')
    return 1 if missing else 0


if __name__ == '__main__':
    sys.exit(main())
