#!/usr/bin/env python3
"""Swaps the type ids of two resource types of the app package, after Debian's aapt 1 has run.

The code writes anim ids as numbers with type id 0x01 (com.selsatra.sale.banner.AttrIds), but aapt 1
insists that type 0x01 is attr. So aapt builds with attr first and the anims pinned in public.xml at
their entry indexes, and this script then exchanges the two type ids everywhere they occur:

  - resources.arsc in the .ap_: the package's type-strings pool order, the typeSpec/type chunk ids
    (re-sorted by id), and every id in the entries: Res_values of reference/attribute kind, bag
    parents and bag keys;
  - every compiled XML in the .ap_ (AndroidManifest.xml, res/**.xml): the resource map and the
    attributes' and text's typed values;
  - the R.java files that aapt generated (all packages).

The type ids are looked up by name in the type-strings pool; a table that already has the second
type at id 0x01 is left as it is (so a second run changes nothing).

Every id of one type moves to the same new type, so ids of a type keep their order among themselves
(styleable arrays, bag keys and XML attributes stay sorted: they hold attrs only).

Usage: swap_res_types.py RESOURCES_AP_ R_JAVA_DIR [TYPE_A TYPE_B]   (default: attr anim)
"""
import os
import re
import struct
import sys
import zipfile

RES_XML_TYPE = 0x0003
RES_STRING_POOL_TYPE = 0x0001
RES_TABLE_PACKAGE_TYPE = 0x0200
RES_TABLE_TYPE_TYPE = 0x0201
RES_TABLE_TYPE_SPEC_TYPE = 0x0202
RES_XML_RESOURCE_MAP_TYPE = 0x0180
RES_XML_START_ELEMENT_TYPE = 0x0102
RES_XML_CDATA_TYPE = 0x0104

# Res_value kinds whose data is a resource id
ID_VALUE_TYPES = (0x01, 0x02, 0x07, 0x08)  # REFERENCE, ATTRIBUTE, DYNAMIC_REFERENCE, DYNAMIC_ATTRIBUTE
NO_ENTRY = 0xFFFFFFFF
FLAG_COMPLEX = 0x0001
UTF8_FLAG = 0x100


def chunks(data, start, end):
    """(offset, type, header size, size) of the chunks between start and end."""
    while start < end:
        ctype, hsize, size = struct.unpack_from('<HHI', data, start)
        yield start, ctype, hsize, size
        start += size


def pool_strings(data, pos):
    """The strings of the string pool chunk at pos."""
    _, hsize, _, count, _, flags, strings_start = struct.unpack_from('<HHIIIII', data, pos)
    result = []
    for i in range(count):
        p = pos + strings_start + struct.unpack_from('<I', data, pos + hsize + 4 * i)[0]
        if flags & UTF8_FLAG:
            p += 2 if data[p] & 0x80 else 1  # length in UTF-16 units
            n = data[p]
            p += 1
            if n & 0x80:
                n = ((n & 0x7F) << 8) | data[p]
                p += 1
            result.append(bytes(data[p:p + n]).decode('utf-8'))
        else:
            n = struct.unpack_from('<H', data, p)[0]
            p += 2
            if n & 0x8000:
                n = ((n & 0x7FFF) << 16) | struct.unpack_from('<H', data, p)[0]
                p += 2
            result.append(bytes(data[p:p + 2 * n]).decode('utf-16-le'))
    return result


class Swapper:
    """Rewrites ids of package pkg: type a <-> type b."""

    def __init__(self, pkg, a, b):
        self.pkg, self.a, self.b = pkg, a, b

    def id(self, resid):
        if resid >> 24 != self.pkg:
            return resid
        t = (resid >> 16) & 0xFF
        t = self.b if t == self.a else self.a if t == self.b else t
        return (resid & 0xFF00FFFF) | (t << 16)

    def u32(self, data, pos):
        struct.pack_into('<I', data, pos, self.id(struct.unpack_from('<I', data, pos)[0]))

    def value(self, data, pos):
        """Res_value at pos: size(u16) res0(u8) dataType(u8) data(u32)."""
        if data[pos + 3] in ID_VALUE_TYPES:
            self.u32(data, pos + 4)

    def type_chunk(self, data, pos, hsize, seen):
        _, _, _, _, flags, _, count, entries_start = struct.unpack_from('<HHIBBHII', data, pos)
        if flags:
            sys.exit('swap_res_types: type chunk flags 0x%x (sparse/offset16) not handled' % flags)
        for i in range(count):
            offset = struct.unpack_from('<I', data, pos + hsize + 4 * i)[0]
            entry = pos + entries_start + offset
            if offset == NO_ENTRY or entry in seen:
                continue
            seen.add(entry)
            esize, eflags = struct.unpack_from('<HH', data, entry)
            if eflags & FLAG_COMPLEX:  # ResTable_map_entry: parent, count, then count x ResTable_map
                self.u32(data, entry + 8)
                for m in range(struct.unpack_from('<I', data, entry + 12)[0]):
                    item = entry + esize + 12 * m
                    self.u32(data, item)  # name (bag key)
                    self.value(data, item + 4)
            else:
                self.value(data, entry + esize)

    def xml(self, data):
        """A compiled XML document."""
        for pos, ctype, hsize, size in chunks(data, 8, len(data)):
            if ctype == RES_XML_RESOURCE_MAP_TYPE:
                for p in range(pos + hsize, pos + size, 4):
                    self.u32(data, p)
            elif ctype == RES_XML_START_ELEMENT_TYPE:
                ext = pos + hsize
                attr_start, attr_size, attr_count = struct.unpack_from('<HHH', data, ext + 8)
                for i in range(attr_count):
                    self.value(data, ext + attr_start + i * attr_size + 12)  # after ns, name, rawValue
            elif ctype == RES_XML_CDATA_TYPE:
                self.value(data, pos + hsize + 4)


def swap_table(data, name_a, name_b):
    """Swaps the types in resources.arsc (a bytearray, rewritten in place); returns the Swapper or None."""
    for pos, ctype, hsize, size in chunks(data, struct.unpack_from('<H', data, 2)[0], len(data)):
        if ctype != RES_TABLE_PACKAGE_TYPE:
            continue
        pkg, = struct.unpack_from('<I', data, pos + 8)
        type_strings, = struct.unpack_from('<I', data, pos + 12 + 256)
        names = pool_strings(data, pos + type_strings)
        a, b = names.index(name_a) + 1, names.index(name_b) + 1
        if b == 1:
            print('swap_res_types: %s already has type id 0x01, nothing to do' % name_b)
            return None
        swapper = Swapper(pkg, a, b)
        # type-strings pool: name of type id t is string t-1; exchange the two string offsets
        offsets = pos + type_strings + struct.unpack_from('<H', data, pos + type_strings + 2)[0]
        oa, ob = offsets + 4 * (a - 1), offsets + 4 * (b - 1)
        data[oa:oa + 4], data[ob:ob + 4] = data[ob:ob + 4], data[oa:oa + 4]
        # typeSpec/type chunks: new ids, entries rewritten; each spec with its types re-sorted by id
        groups, first, seen = [], None, set()
        for cpos, ctype2, chsize, csize in chunks(data, pos + hsize, pos + size):
            if ctype2 == RES_TABLE_TYPE_SPEC_TYPE:
                groups.append([0, cpos, cpos + csize])
            elif ctype2 == RES_TABLE_TYPE_TYPE:
                swapper.type_chunk(data, cpos, chsize, seen)
                groups[-1][2] = cpos + csize
            else:
                continue
            first = cpos if first is None else first
            data[cpos + 8] = swapper.id((pkg << 24) | (data[cpos + 8] << 16)) >> 16 & 0xFF
            if ctype2 == RES_TABLE_TYPE_SPEC_TYPE:
                groups[-1][0] = data[cpos + 8]
        if groups and groups[-1][2] == sum(g[2] - g[1] for g in groups) + first:
            data[first:groups[-1][2]] = b''.join(bytes(data[s:e]) for _, s, e in sorted(groups))
        else:
            sys.exit('swap_res_types: typeSpec/type chunks are not contiguous')
        print('swap_res_types: package 0x%02x: %s 0x%02x <-> %s 0x%02x' % (pkg, name_a, a, name_b, b))
        return swapper
    sys.exit('swap_res_types: no package in resources.arsc')


def swap_apk(path, name_a, name_b):
    with zipfile.ZipFile(path) as zin:
        items = [(info, bytearray(zin.read(info))) for info in zin.infolist()]
    table = next(data for info, data in items if info.filename == 'resources.arsc')
    swapper = swap_table(table, name_a, name_b)
    if swapper is None:
        return None
    xml_count = 0
    for info, data in items:
        if info.filename.endswith('.xml') and data[:4] == b'\x03\x00\x08\x00':  # compiled, not res/raw text
            swapper.xml(data)
            xml_count += 1
    tmp = path + '.tmp'
    with zipfile.ZipFile(tmp, 'w') as zout:
        for info, data in items:
            zout.writestr(info, bytes(data))
    os.replace(tmp, path)
    print('swap_res_types: %d compiled XML files rewritten' % xml_count)
    return swapper


def swap_r_java(root, swapper):
    literal = re.compile(r'\b0x%02x(%02x|%02x)([0-9a-f]{4})\b' % (swapper.pkg, swapper.a, swapper.b), re.I)
    count = 0
    for folder, _, files in os.walk(root):
        for name in files:
            if name.endswith('.java'):
                path = os.path.join(folder, name)
                with open(path, encoding='utf-8') as f:
                    text = f.read()
                new = literal.sub(lambda m: '0x%08x' % swapper.id(int(m.group(0), 16)), text)
                if new != text:
                    with open(path, 'w', encoding='utf-8') as f:
                        f.write(new)
                    count += 1
    print('swap_res_types: %d R.java files rewritten' % count)


def main(argv):
    if len(argv) not in (3, 5):
        sys.exit(__doc__)
    name_a, name_b = argv[3:5] if len(argv) == 5 else ('attr', 'anim')
    swapper = swap_apk(argv[1], name_a, name_b)
    if swapper is not None:
        swap_r_java(argv[2], swapper)


if __name__ == '__main__':
    main(sys.argv)
