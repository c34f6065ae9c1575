/*
 * Collects IPv4 and IPv6 fragments into sets keyed by addresses and identification, and rebuilds
 * the packet once the stored offsets cover the whole payload. Each call expires stale sets, parses
 * the header, stores the data and then checks completion, so one instance keeps state across a
 * stream.
 */
package com.calteria.cyrven.security.network

import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder

// Reassembles fragmented IPv4 and IPv6 packets. Unfragmented packets are returned as they are, null means dropped or still incomplete.
class FragmentsV34 {
    /**
     * total stays -1 until the last fragment fixes it, and at is the creation time used for
     * expiry.
     */
    private data class Set(val first:ByteArray, val prefix:Int, val nextOffset:Int, val protocol:Int, val parts:MutableMap<Int,ByteArray>, var total:Int, val at:Long)
    private val sets = LinkedHashMap<String,Set>()
    /**
     * Sets older than 15000 units of now are dropped on every call, before the packet is examined.
     */
    @Throws(IOException::class)
    fun accept(b:ByteArray, now:Long):ByteArray? { sets.entries.removeAll { now - it.value.at > 15000 }; if(b.size < 20) return null; val version=(b[0].toInt() and 255) ushr 4; val key:String; val prefix:Int; val total:Int; val start:Int; val more:Boolean; val protocol:Int; val nextOffset:Int
        /**
         * Mask 16383 covers the more-fragments flag and the offset, so both zero means
         * unfragmented; e.g. raw 0x2001 gives more true and start 8.
         */
        when(version){4->{ prefix=(b[0].toInt() and 15)*4; total=PacketsV34.u16(b,2); if(prefix<20||prefix>total||total>b.size) return null; val raw=PacketsV34.u16(b,6); if((raw and 16383)==0) return b; if(PacketsV34.checksum(b,0,prefix)!=0) return null; start=(raw and 8191)*8; more=(raw and 8192)!=0; key=b.copyOfRange(12,20).joinToString(",")+":"+PacketsV34.u16(b,4)+":"+b[9]; nextOffset=-1; protocol=0 }
        // Walks the IPv6 extension headers (hop-by-hop, routing, destination options, AH) up to the fragment header (44)
        6->{ if(b.size<40) return null; total=PacketsV34.u16(b,4)+40; if(total>b.size) return null; var at=40; var next=b[6].toInt() and 255; var count=0; var carrier=6; while(next in listOf(0,43,60,51)){ count++; if(count>8||at+8>total) return null; carrier=at; val length=if(next==51)((b[at+1].toInt() and 255)+2)*4 else ((b[at+1].toInt() and 255)+1)*8; next=b[at].toInt() and 255; at+=length }
            // nextOffset records the byte that names the fragment header so it can be overwritten
            // later; the offset bits are already byte-scaled, e.g. raw 0x0011 gives start 16 and
            // more true.
            if(next!=44) return b; if(at+8>total) return null; nextOffset=carrier; protocol=b[at].toInt() and 255; val raw=PacketsV34.u16(b,at+2); start=raw and 65528; more=(raw and 1)!=0; key=b.copyOfRange(8,40).joinToString(",")+":"+PacketsV34.u32(b,at+4); prefix=at+8 }
        else->return null }
        val data=b.copyOfRange(prefix,total); if(data.isEmpty() || (more && data.size % 8 !=0) || start+data.size>65515) return null
        /**
         * At 64 sets, a new key evicts the oldest inserted one.
         */
        if(sets.size>=64 && key !in sets) sets.remove(sets.keys.first())
        val set=sets.getOrPut(key){Set(b.copyOfRange(0,prefix),prefix,nextOffset,protocol,LinkedHashMap(),-1,now)}
        if(set.prefix!=prefix || set.protocol!=protocol) { sets.remove(key); return null }
        // An exact duplicate is ignored, an overlapping fragment drops the whole set
        set.parts.forEach{(offset,bytes)-> if(offset==start && bytes.contentEquals(data)) return null; if(start<offset+bytes.size && offset<start+data.size) { sets.remove(key); return null }}
        /**
         * Sorted offsets must run without gaps from 0 to total, e.g. parts 0+8, 8+8 and 16+4 reach
         * 20.
         */
        set.parts[start]=data; if(!more) set.total=start+data.size; if(set.total<0) return null; var cursor=0; set.parts.toSortedMap().forEach{(offset,bytes)-> if(offset!=cursor) return null; cursor+=bytes.size }; if(cursor!=set.total) return null; sets.remove(key)
        // For IPv6 the 8-byte fragment header is left out of the rebuilt packet
        val base=if(version==4) set.prefix else set.prefix-8; val out=ByteArray(base+set.total); set.first.copyInto(out,0,0,base); set.parts.forEach{(offset,bytes)->bytes.copyInto(out,base+offset)}; val buffer=ByteBuffer.wrap(out).order(ByteOrder.BIG_ENDIAN)
        /**
         * Flags, offset and checksum are cleared before the checksum is recomputed over the
         * header.
         */
        if(version==4){ buffer.putShort(2,out.size.toShort()).putShort(6,0).putShort(10,0); buffer.putShort(10,PacketsV34.checksum(out,0,base).toShort()) } else { out[set.nextOffset]=protocol.toByte(); buffer.putShort(4,(out.size-40).toShort()) }
        return out
    }
}
