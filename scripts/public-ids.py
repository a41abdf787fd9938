#!/usr/bin/env python3
"""Keeps aapt's resource ids equal to the committed R.java.

public-ids.py R.java RES_DIR        writes RES_DIR/values/public.xml (every resource under RES_DIR
                                    pinned to its R.java id) and values/ids.xml (every @+id)
public-ids.py --check R.java R.txt  fails when aapt assigned an id that differs from R.java's
"""
import os, re, sys
import xml.etree.ElementTree as ET

def r_java(path):
    ids, cls = {}, None
    for line in open(path, encoding='utf-8'):
        m = re.search(r'static final class (\w+)', line)
        if m:
            cls = m.group(1)
        m = re.search(r'static final int (\w+)\s*=\s*(0x[0-9a-fA-F]+)', line)
        if m:
            ids[(cls, m.group(1))] = int(m.group(2), 16)
    return ids

VALUE_TYPES = {'string': 'string', 'color': 'color', 'dimen': 'dimen', 'style': 'style',
               'integer': 'integer', 'string-array': 'array', 'array': 'array',
               'integer-array': 'array', 'bool': 'bool'}

def resources(res):
    found = set()
    for folder in sorted(os.listdir(res)):
        rtype = folder.split('-')[0]
        for name in sorted(os.listdir(os.path.join(res, folder))):
            path = os.path.join(res, folder, name)
            if rtype == 'values':
                for el in ET.parse(path).getroot():
                    kind = el.get('type') if el.tag == 'item' else VALUE_TYPES.get(el.tag)
                    if kind:
                        found.add((kind, el.get('name')))
                continue
            found.add((rtype, name.split('.')[0]))
            if name.endswith('.xml'):
                for new_id in re.findall(r'"@\+id/(\w+)"', open(path, encoding='utf-8').read()):
                    found.add(('id', new_id))
    return found

def write(r_path, res):
    ids = r_java(r_path)
    found = resources(res)
    public, missing = [], []
    for rtype, name in sorted(found):
        key = (rtype, name.replace('.', '_'))
        if key in ids:
            public.append('  <public type="%s" name="%s" id="0x%08x"/>' % (rtype, name, ids[key]))
        else:
            missing.append('%s/%s' % key)
    if missing:
        sys.exit('resources that R.java does not name: ' + ', '.join(missing))
    values = os.path.join(res, 'values')
    os.makedirs(values, exist_ok=True)
    with open(os.path.join(values, 'public.xml'), 'w', encoding='utf-8') as f:
        f.write('<resources>\n%s\n</resources>\n' % '\n'.join(public))
    with open(os.path.join(values, 'ids.xml'), 'w', encoding='utf-8') as f:
        f.write('<resources>\n%s\n</resources>\n' % '\n'.join(
            '  <item type="id" name="%s"/>' % n for t, n in sorted(found) if t == 'id'))

def check(r_path, r_txt):
    ids = r_java(r_path)
    wrong = []
    for line in open(r_txt, encoding='utf-8'):
        parts = line.split()
        if len(parts) == 4 and parts[0] == 'int' and parts[1] != 'styleable':
            want = ids.get((parts[1], parts[2]))
            if want != int(parts[3], 16):
                wrong.append('%s/%s: aapt %s, R.java %s' % (parts[1], parts[2], parts[3],
                                                             want and hex(want)))
    if wrong:
        sys.exit('resource ids differ from R.java:\n' + '\n'.join(wrong))
    print('aapt: every packaged id matches R.java')

if __name__ == '__main__':
    if sys.argv[1] == '--check':
        check(sys.argv[2], sys.argv[3])
    else:
        write(sys.argv[1], sys.argv[2])
