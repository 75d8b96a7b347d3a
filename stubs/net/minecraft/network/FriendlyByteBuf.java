// Stand-in for the game/Forge class net.minecraft.network.FriendlyByteBuf: only the members this mod calls.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class FriendlyByteBuf extends ByteBuf {
    private final ByteBuf source;

    public FriendlyByteBuf(ByteBuf source) {
        this.source = source;
    }

    public FriendlyByteBuf m_130130_(int value) { // writeVarInt
        while ((value & -128) != 0) {
            writeByte(value & 127 | 128);
            value >>>= 7;
        }
        writeByte(value);
        return this;
    }

    public int m_130242_() { // readVarInt
        int value = 0;
        int shift = 0;
        byte b;
        do {
            b = readByte();
            value |= (b & 127) << shift;
            shift += 7;
            if (shift > 35) throw new RuntimeException("VarInt too big");
        } while ((b & 128) == 128);
        return value;
    }

    public FriendlyByteBuf m_130072_(String text, int maxLength) { // writeUtf
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        // Throws IllegalArgumentException here, whereas Minecraft's FriendlyByteBuf throws netty's
        // EncoderException for a string that is too long.
        if (text.length() > maxLength) throw new IllegalArgumentException("String too big (was " + text.length() + " characters, max " + maxLength + ")");
        m_130130_(bytes.length);
        writeBytes(bytes);
        return this;
    }

    public FriendlyByteBuf m_130070_(String text) { return m_130072_(text, 32767); } // writeUtf

    public String m_130136_(int maxLength) { // readUtf
        int length = m_130242_();
        // These checks throw IllegalArgumentException in this stub, whereas Minecraft's
        // FriendlyByteBuf throws netty's DecoderException.
        if (length > maxLength * 3) throw new IllegalArgumentException("The received encoded string buffer length is longer than maximum allowed (" + length + " > " + maxLength * 3 + ")");
        if (length < 0) throw new IllegalArgumentException("The received encoded string buffer length is less than zero! Weird string!");
        String text = toString(readerIndex(), length, StandardCharsets.UTF_8);
        readerIndex(readerIndex() + length);
        if (text.length() > maxLength) throw new IllegalArgumentException("The received string length is longer than maximum allowed (" + text.length() + " > " + maxLength + ")");
        return text;
    }

    public String m_130277_() { return m_130136_(32767); } // readUtf

    public FriendlyByteBuf m_130077_(UUID uuid) { // writeUUID
        writeLong(uuid.getMostSignificantBits());
        writeLong(uuid.getLeastSignificantBits());
        return this;
    }

    public UUID m_130259_() { return new UUID(readLong(), readLong()); } // readUUID

    public FriendlyByteBuf m_130085_(ResourceLocation id) { return m_130070_(id.toString()); } // writeResourceLocation

    public ResourceLocation m_130281_() { return new ResourceLocation(m_130136_(32767)); } // readResourceLocation

    public FriendlyByteBuf m_130079_(CompoundTag tag) { // writeNbt
        if (tag == null) {
            writeByte(0);
            return this;
        }
        try {
            NbtIo.write(tag, (java.io.DataOutput) new ByteBufOutputStream(this));
        } catch (IOException e) {
            // Wraps the failure in a plain RuntimeException, whereas Minecraft's writeNbt wraps it
            // in netty's EncoderException.
            throw new RuntimeException("Failed to write NBT", e);
        }
        return this;
    }

    public CompoundTag m_130260_() { // readNbt
        int start = readerIndex();
        if (readByte() == 0) return null;
        readerIndex(start);
        try {
            // Nothing limits how many bytes are read here, whereas Minecraft's readNbt counts them
            // through an NbtAccounter capped at 2097152 bytes. Failures are wrapped in a plain
            // RuntimeException rather than netty's EncoderException.
            return NbtIo.read((java.io.DataInput) new ByteBufInputStream(this));
        } catch (IOException e) {
            throw new RuntimeException("Failed to read NBT", e);
        }
    }

    /**
     * Reads x, y and z as three separate ints (12 bytes). Minecraft's readBlockPos reads all three
     * packed into one long (8 bytes), so the two layouts do not match.
     */
    public net.minecraft.core.BlockPos m_130135_() { return new net.minecraft.core.BlockPos(readInt(), readInt(), readInt()); } // readBlockPos

    public FriendlyByteBuf m_130068_(Enum<?> value) { return m_130130_(value.ordinal()); } // writeEnum

    public <T extends Enum<T>> T m_130066_(Class<T> type) { return type.getEnumConstants()[m_130242_()]; } // readEnum

    // Everything below hands the call to the wrapped netty buffer.
    public io.netty.buffer.ByteBufAllocator alloc() { return source.alloc(); }
    public byte[] array() { return source.array(); }
    public int arrayOffset() { return source.arrayOffset(); }
    /**
     * When the wrapped buffer returns itself, this wrapper returns itself instead, so chained
     * calls stay on the wrapper. Minecraft's FriendlyByteBuf passes the wrapped buffer's result
     * straight back, so a chained call there continues on the inner buffer.
     */
    public io.netty.buffer.ByteBuf asReadOnly() { io.netty.buffer.ByteBuf r = source.asReadOnly(); return r == source ? this : r; }
    public int bytesBefore(byte a0) { return source.bytesBefore(a0); }
    public int bytesBefore(int a0, byte a1) { return source.bytesBefore(a0, a1); }
    public int bytesBefore(int a0, int a1, byte a2) { return source.bytesBefore(a0, a1, a2); }
    public int capacity() { return source.capacity(); }
    public io.netty.buffer.ByteBuf capacity(int a0) { io.netty.buffer.ByteBuf r = source.capacity(a0); return r == source ? this : r; }
    public io.netty.buffer.ByteBuf clear() { io.netty.buffer.ByteBuf r = source.clear(); return r == source ? this : r; }
    public int compareTo(io.netty.buffer.ByteBuf a0) { return source.compareTo(a0); }
    public io.netty.buffer.ByteBuf copy() { io.netty.buffer.ByteBuf r = source.copy(); return r == source ? this : r; }
    public io.netty.buffer.ByteBuf copy(int a0, int a1) { io.netty.buffer.ByteBuf r = source.copy(a0, a1); return r == source ? this : r; }
    public io.netty.buffer.ByteBuf discardReadBytes() { io.netty.buffer.ByteBuf r = source.discardReadBytes(); return r == source ? this : r; }
    public io.netty.buffer.ByteBuf discardSomeReadBytes() { io.netty.buffer.ByteBuf r = source.discardSomeReadBytes(); return r == source ? this : r; }
    public io.netty.buffer.ByteBuf duplicate() { io.netty.buffer.ByteBuf r = source.duplicate(); return r == source ? this : r; }
    public int ensureWritable(int a0, boolean a1) { return source.ensureWritable(a0, a1); }
    public io.netty.buffer.ByteBuf ensureWritable(int a0) { io.netty.buffer.ByteBuf r = source.ensureWritable(a0); return r == source ? this : r; }
    public boolean equals(java.lang.Object a0) { return source.equals(a0); }
    public int forEachByte(int a0, int a1, io.netty.util.ByteProcessor a2) { return source.forEachByte(a0, a1, a2); }
    public int forEachByte(io.netty.util.ByteProcessor a0) { return source.forEachByte(a0); }
    public int forEachByteDesc(int a0, int a1, io.netty.util.ByteProcessor a2) { return source.forEachByteDesc(a0, a1, a2); }
    public int forEachByteDesc(io.netty.util.ByteProcessor a0) { return source.forEachByteDesc(a0); }
    public boolean getBoolean(int a0) { return source.getBoolean(a0); }
    public byte getByte(int a0) { return source.getByte(a0); }
    public io.netty.buffer.ByteBuf getBytes(int a0, byte[] a1, int a2, int a3) { io.netty.buffer.ByteBuf r = source.getBytes(a0, a1, a2, a3); return r == source ? this : r; }
    public io.netty.buffer.ByteBuf getBytes(int a0, byte[] a1) { io.netty.buffer.ByteBuf r = source.getBytes(a0, a1); return r == source ? this : r; }
    public io.netty.buffer.ByteBuf getBytes(int a0, io.netty.buffer.ByteBuf a1, int a2, int a3) { io.netty.buffer.ByteBuf r = source.getBytes(a0, a1, a2, a3); return r == source ? this : r; }
    public io.netty.buffer.ByteBuf getBytes(int a0, io.netty.buffer.ByteBuf a1, int a2) { io.netty.buffer.ByteBuf r = source.getBytes(a0, a1, a2); return r == source ? this : r; }
    public io.netty.buffer.ByteBuf getBytes(int a0, io.netty.buffer.ByteBuf a1) { io.netty.buffer.ByteBuf r = source.getBytes(a0, a1); return r == source ? this : r; }
    public io.netty.buffer.ByteBuf getBytes(int a0, java.io.OutputStream a1, int a2) throws java.io.IOException { io.netty.buffer.ByteBuf r = source.getBytes(a0, a1, a2); return r == source ? this : r; }
    public io.netty.buffer.ByteBuf getBytes(int a0, java.nio.ByteBuffer a1) { io.netty.buffer.ByteBuf r = source.getBytes(a0, a1); return r == source ? this : r; }
    public int getBytes(int a0, java.nio.channels.FileChannel a1, long a2, int a3) throws java.io.IOException { return source.getBytes(a0, a1, a2, a3); }
    public int getBytes(int a0, java.nio.channels.GatheringByteChannel a1, int a2) throws java.io.IOException { return source.getBytes(a0, a1, a2); }
    public char getChar(int a0) { return source.getChar(a0); }
    public java.lang.CharSequence getCharSequence(int a0, int a1, java.nio.charset.Charset a2) { return source.getCharSequence(a0, a1, a2); }
    public double getDouble(int a0) { return source.getDouble(a0); }
    public float getFloat(int a0) { return source.getFloat(a0); }
    public int getInt(int a0) { return source.getInt(a0); }
    public int getIntLE(int a0) { return source.getIntLE(a0); }
    public long getLong(int a0) { return source.getLong(a0); }
    public long getLongLE(int a0) { return source.getLongLE(a0); }
    public int getMedium(int a0) { return source.getMedium(a0); }
    public int getMediumLE(int a0) { return source.getMediumLE(a0); }
    public short getShort(int a0) { return source.getShort(a0); }
    public short getShortLE(int a0) { return source.getShortLE(a0); }
    public short getUnsignedByte(int a0) { return source.getUnsignedByte(a0); }
    public long getUnsignedInt(int a0) { return source.getUnsignedInt(a0); }
    public long getUnsignedIntLE(int a0) { return source.getUnsignedIntLE(a0); }
    public int getUnsignedMedium(int a0) { return source.getUnsignedMedium(a0); }
    public int getUnsignedMediumLE(int a0) { return source.getUnsignedMediumLE(a0); }
    public int getUnsignedShort(int a0) { return source.getUnsignedShort(a0); }
    public int getUnsignedShortLE(int a0) { return source.getUnsignedShortLE(a0); }
    public boolean hasArray() { return source.hasArray(); }
    public boolean hasMemoryAddress() { return source.hasMemoryAddress(); }
    public int hashCode() { return source.hashCode(); }
    public int indexOf(int a0, int a1, byte a2) { return source.indexOf(a0, a1, a2); }
    public java.nio.ByteBuffer internalNioBuffer(int a0, int a1) { return source.internalNioBuffer(a0, a1); }
    public boolean isDirect() { return source.isDirect(); }
    public boolean isReadOnly() { return source.isReadOnly(); }
    public boolean isReadable() { return source.isReadable(); }
    public boolean isReadable(int a0) { return source.isReadable(a0); }
    public boolean isWritable() { return source.isWritable(); }
    public boolean isWritable(int a0) { return source.isWritable(a0); }
    public io.netty.buffer.ByteBuf markReaderIndex() { io.netty.buffer.ByteBuf r = source.markReaderIndex(); return r == source ? this : r; }
    public io.netty.buffer.ByteBuf markWriterIndex() { io.netty.buffer.ByteBuf r = source.markWriterIndex(); return r == source ? this : r; }
    public int maxCapacity() { return source.maxCapacity(); }
    public int maxWritableBytes() { return source.maxWritableBytes(); }
    public long memoryAddress() { return source.memoryAddress(); }
    public java.nio.ByteBuffer nioBuffer() { return source.nioBuffer(); }
    public java.nio.ByteBuffer nioBuffer(int a0, int a1) { return source.nioBuffer(a0, a1); }
    public int nioBufferCount() { return source.nioBufferCount(); }
    public java.nio.ByteBuffer[] nioBuffers() { return source.nioBuffers(); }
    public java.nio.ByteBuffer[] nioBuffers(int a0, int a1) { return source.nioBuffers(a0, a1); }
    public java.nio.ByteOrder order() { return source.order(); }
    public io.netty.buffer.ByteBuf order(java.nio.ByteOrder a0) { io.netty.buffer.ByteBuf r = source.order(a0); return r == source ? this : r; }
    public boolean readBoolean() { return source.readBoolean(); }
    public byte readByte() { return source.readByte(); }
    public io.netty.buffer.ByteBuf readBytes(byte[] a0, int a1, int a2) { io.netty.buffer.ByteBuf r = source.readBytes(a0, a1, a2); return r == source ? this : r; }
    public io.netty.buffer.ByteBuf readBytes(byte[] a0) { io.netty.buffer.ByteBuf r = source.readBytes(a0); return r == source ? this : r; }
    public io.netty.buffer.ByteBuf readBytes(io.netty.buffer.ByteBuf a0, int a1, int a2) { io.netty.buffer.ByteBuf r = source.readBytes(a0, a1, a2); return r == source ? this : r; }
    public io.netty.buffer.ByteBuf readBytes(io.netty.buffer.ByteBuf a0, int a1) { io.netty.buffer.ByteBuf r = source.readBytes(a0, a1); return r == source ? this : r; }
    public io.netty.buffer.ByteBuf readBytes(io.netty.buffer.ByteBuf a0) { io.netty.buffer.ByteBuf r = source.readBytes(a0); return r == source ? this : r; }
    public io.netty.buffer.ByteBuf readBytes(java.io.OutputStream a0, int a1) throws java.io.IOException { io.netty.buffer.ByteBuf r = source.readBytes(a0, a1); return r == source ? this : r; }
    public io.netty.buffer.ByteBuf readBytes(java.nio.ByteBuffer a0) { io.netty.buffer.ByteBuf r = source.readBytes(a0); return r == source ? this : r; }
    public int readBytes(java.nio.channels.FileChannel a0, long a1, int a2) throws java.io.IOException { return source.readBytes(a0, a1, a2); }
    public io.netty.buffer.ByteBuf readBytes(int a0) { io.netty.buffer.ByteBuf r = source.readBytes(a0); return r == source ? this : r; }
    public int readBytes(java.nio.channels.GatheringByteChannel a0, int a1) throws java.io.IOException { return source.readBytes(a0, a1); }
    public char readChar() { return source.readChar(); }
    public java.lang.CharSequence readCharSequence(int a0, java.nio.charset.Charset a1) { return source.readCharSequence(a0, a1); }
    public double readDouble() { return source.readDouble(); }
    public float readFloat() { return source.readFloat(); }
    public int readInt() { return source.readInt(); }
    public int readIntLE() { return source.readIntLE(); }
    public long readLong() { return source.readLong(); }
    public long readLongLE() { return source.readLongLE(); }
    public int readMedium() { return source.readMedium(); }
    public int readMediumLE() { return source.readMediumLE(); }
    public io.netty.buffer.ByteBuf readRetainedSlice(int a0) { io.netty.buffer.ByteBuf r = source.readRetainedSlice(a0); return r == source ? this : r; }
    public short readShort() { return source.readShort(); }
    public short readShortLE() { return source.readShortLE(); }
    public io.netty.buffer.ByteBuf readSlice(int a0) { io.netty.buffer.ByteBuf r = source.readSlice(a0); return r == source ? this : r; }
    public short readUnsignedByte() { return source.readUnsignedByte(); }
    public long readUnsignedInt() { return source.readUnsignedInt(); }
    public long readUnsignedIntLE() { return source.readUnsignedIntLE(); }
    public int readUnsignedMedium() { return source.readUnsignedMedium(); }
    public int readUnsignedMediumLE() { return source.readUnsignedMediumLE(); }
    public int readUnsignedShort() { return source.readUnsignedShort(); }
    public int readUnsignedShortLE() { return source.readUnsignedShortLE(); }
    public int readableBytes() { return source.readableBytes(); }
    public int readerIndex() { return source.readerIndex(); }
    public io.netty.buffer.ByteBuf readerIndex(int a0) { io.netty.buffer.ByteBuf r = source.readerIndex(a0); return r == source ? this : r; }
    public int refCnt() { return source.refCnt(); }
    public boolean release() { return source.release(); }
    public boolean release(int a0) { return source.release(a0); }
    public io.netty.buffer.ByteBuf resetReaderIndex() { io.netty.buffer.ByteBuf r = source.resetReaderIndex(); return r == source ? this : r; }
    public io.netty.buffer.ByteBuf resetWriterIndex() { io.netty.buffer.ByteBuf r = source.resetWriterIndex(); return r == source ? this : r; }
    public io.netty.buffer.ByteBuf retain() { io.netty.buffer.ByteBuf r = source.retain(); return r == source ? this : r; }
    public io.netty.buffer.ByteBuf retain(int a0) { io.netty.buffer.ByteBuf r = source.retain(a0); return r == source ? this : r; }
    public io.netty.buffer.ByteBuf retainedDuplicate() { io.netty.buffer.ByteBuf r = source.retainedDuplicate(); return r == source ? this : r; }
    public io.netty.buffer.ByteBuf retainedSlice() { io.netty.buffer.ByteBuf r = source.retainedSlice(); return r == source ? this : r; }
    public io.netty.buffer.ByteBuf retainedSlice(int a0, int a1) { io.netty.buffer.ByteBuf r = source.retainedSlice(a0, a1); return r == source ? this : r; }
    public io.netty.buffer.ByteBuf setBoolean(int a0, boolean a1) { io.netty.buffer.ByteBuf r = source.setBoolean(a0, a1); return r == source ? this : r; }
    public io.netty.buffer.ByteBuf setByte(int a0, int a1) { io.netty.buffer.ByteBuf r = source.setByte(a0, a1); return r == source ? this : r; }
    public io.netty.buffer.ByteBuf setBytes(int a0, byte[] a1, int a2, int a3) { io.netty.buffer.ByteBuf r = source.setBytes(a0, a1, a2, a3); return r == source ? this : r; }
    public io.netty.buffer.ByteBuf setBytes(int a0, byte[] a1) { io.netty.buffer.ByteBuf r = source.setBytes(a0, a1); return r == source ? this : r; }
    public io.netty.buffer.ByteBuf setBytes(int a0, io.netty.buffer.ByteBuf a1, int a2, int a3) { io.netty.buffer.ByteBuf r = source.setBytes(a0, a1, a2, a3); return r == source ? this : r; }
    public io.netty.buffer.ByteBuf setBytes(int a0, io.netty.buffer.ByteBuf a1, int a2) { io.netty.buffer.ByteBuf r = source.setBytes(a0, a1, a2); return r == source ? this : r; }
    public io.netty.buffer.ByteBuf setBytes(int a0, io.netty.buffer.ByteBuf a1) { io.netty.buffer.ByteBuf r = source.setBytes(a0, a1); return r == source ? this : r; }
    public int setBytes(int a0, java.io.InputStream a1, int a2) throws java.io.IOException { return source.setBytes(a0, a1, a2); }
    public io.netty.buffer.ByteBuf setBytes(int a0, java.nio.ByteBuffer a1) { io.netty.buffer.ByteBuf r = source.setBytes(a0, a1); return r == source ? this : r; }
    public int setBytes(int a0, java.nio.channels.FileChannel a1, long a2, int a3) throws java.io.IOException { return source.setBytes(a0, a1, a2, a3); }
    public int setBytes(int a0, java.nio.channels.ScatteringByteChannel a1, int a2) throws java.io.IOException { return source.setBytes(a0, a1, a2); }
    public io.netty.buffer.ByteBuf setChar(int a0, int a1) { io.netty.buffer.ByteBuf r = source.setChar(a0, a1); return r == source ? this : r; }
    public int setCharSequence(int a0, java.lang.CharSequence a1, java.nio.charset.Charset a2) { return source.setCharSequence(a0, a1, a2); }
    public io.netty.buffer.ByteBuf setDouble(int a0, double a1) { io.netty.buffer.ByteBuf r = source.setDouble(a0, a1); return r == source ? this : r; }
    public io.netty.buffer.ByteBuf setFloat(int a0, float a1) { io.netty.buffer.ByteBuf r = source.setFloat(a0, a1); return r == source ? this : r; }
    public io.netty.buffer.ByteBuf setIndex(int a0, int a1) { io.netty.buffer.ByteBuf r = source.setIndex(a0, a1); return r == source ? this : r; }
    public io.netty.buffer.ByteBuf setInt(int a0, int a1) { io.netty.buffer.ByteBuf r = source.setInt(a0, a1); return r == source ? this : r; }
    public io.netty.buffer.ByteBuf setIntLE(int a0, int a1) { io.netty.buffer.ByteBuf r = source.setIntLE(a0, a1); return r == source ? this : r; }
    public io.netty.buffer.ByteBuf setLong(int a0, long a1) { io.netty.buffer.ByteBuf r = source.setLong(a0, a1); return r == source ? this : r; }
    public io.netty.buffer.ByteBuf setLongLE(int a0, long a1) { io.netty.buffer.ByteBuf r = source.setLongLE(a0, a1); return r == source ? this : r; }
    public io.netty.buffer.ByteBuf setMedium(int a0, int a1) { io.netty.buffer.ByteBuf r = source.setMedium(a0, a1); return r == source ? this : r; }
    public io.netty.buffer.ByteBuf setMediumLE(int a0, int a1) { io.netty.buffer.ByteBuf r = source.setMediumLE(a0, a1); return r == source ? this : r; }
    public io.netty.buffer.ByteBuf setShort(int a0, int a1) { io.netty.buffer.ByteBuf r = source.setShort(a0, a1); return r == source ? this : r; }
    public io.netty.buffer.ByteBuf setShortLE(int a0, int a1) { io.netty.buffer.ByteBuf r = source.setShortLE(a0, a1); return r == source ? this : r; }
    public io.netty.buffer.ByteBuf setZero(int a0, int a1) { io.netty.buffer.ByteBuf r = source.setZero(a0, a1); return r == source ? this : r; }
    public io.netty.buffer.ByteBuf skipBytes(int a0) { io.netty.buffer.ByteBuf r = source.skipBytes(a0); return r == source ? this : r; }
    public io.netty.buffer.ByteBuf slice() { io.netty.buffer.ByteBuf r = source.slice(); return r == source ? this : r; }
    public io.netty.buffer.ByteBuf slice(int a0, int a1) { io.netty.buffer.ByteBuf r = source.slice(a0, a1); return r == source ? this : r; }
    public java.lang.String toString() { return source.toString(); }
    public java.lang.String toString(java.nio.charset.Charset a0) { return source.toString(a0); }
    public java.lang.String toString(int a0, int a1, java.nio.charset.Charset a2) { return source.toString(a0, a1, a2); }
    public io.netty.buffer.ByteBuf touch() { io.netty.buffer.ByteBuf r = source.touch(); return r == source ? this : r; }
    public io.netty.buffer.ByteBuf touch(java.lang.Object a0) { io.netty.buffer.ByteBuf r = source.touch(a0); return r == source ? this : r; }
    public io.netty.buffer.ByteBuf unwrap() { io.netty.buffer.ByteBuf r = source.unwrap(); return r == source ? this : r; }
    public int writableBytes() { return source.writableBytes(); }
    public io.netty.buffer.ByteBuf writeBoolean(boolean a0) { io.netty.buffer.ByteBuf r = source.writeBoolean(a0); return r == source ? this : r; }
    public io.netty.buffer.ByteBuf writeByte(int a0) { io.netty.buffer.ByteBuf r = source.writeByte(a0); return r == source ? this : r; }
    public io.netty.buffer.ByteBuf writeBytes(byte[] a0, int a1, int a2) { io.netty.buffer.ByteBuf r = source.writeBytes(a0, a1, a2); return r == source ? this : r; }
    public io.netty.buffer.ByteBuf writeBytes(byte[] a0) { io.netty.buffer.ByteBuf r = source.writeBytes(a0); return r == source ? this : r; }
    public io.netty.buffer.ByteBuf writeBytes(io.netty.buffer.ByteBuf a0, int a1, int a2) { io.netty.buffer.ByteBuf r = source.writeBytes(a0, a1, a2); return r == source ? this : r; }
    public io.netty.buffer.ByteBuf writeBytes(io.netty.buffer.ByteBuf a0, int a1) { io.netty.buffer.ByteBuf r = source.writeBytes(a0, a1); return r == source ? this : r; }
    public io.netty.buffer.ByteBuf writeBytes(io.netty.buffer.ByteBuf a0) { io.netty.buffer.ByteBuf r = source.writeBytes(a0); return r == source ? this : r; }
    public int writeBytes(java.io.InputStream a0, int a1) throws java.io.IOException { return source.writeBytes(a0, a1); }
    public io.netty.buffer.ByteBuf writeBytes(java.nio.ByteBuffer a0) { io.netty.buffer.ByteBuf r = source.writeBytes(a0); return r == source ? this : r; }
    public int writeBytes(java.nio.channels.FileChannel a0, long a1, int a2) throws java.io.IOException { return source.writeBytes(a0, a1, a2); }
    public int writeBytes(java.nio.channels.ScatteringByteChannel a0, int a1) throws java.io.IOException { return source.writeBytes(a0, a1); }
    public io.netty.buffer.ByteBuf writeChar(int a0) { io.netty.buffer.ByteBuf r = source.writeChar(a0); return r == source ? this : r; }
    public int writeCharSequence(java.lang.CharSequence a0, java.nio.charset.Charset a1) { return source.writeCharSequence(a0, a1); }
    public io.netty.buffer.ByteBuf writeDouble(double a0) { io.netty.buffer.ByteBuf r = source.writeDouble(a0); return r == source ? this : r; }
    public io.netty.buffer.ByteBuf writeFloat(float a0) { io.netty.buffer.ByteBuf r = source.writeFloat(a0); return r == source ? this : r; }
    public io.netty.buffer.ByteBuf writeInt(int a0) { io.netty.buffer.ByteBuf r = source.writeInt(a0); return r == source ? this : r; }
    public io.netty.buffer.ByteBuf writeIntLE(int a0) { io.netty.buffer.ByteBuf r = source.writeIntLE(a0); return r == source ? this : r; }
    public io.netty.buffer.ByteBuf writeLong(long a0) { io.netty.buffer.ByteBuf r = source.writeLong(a0); return r == source ? this : r; }
    public io.netty.buffer.ByteBuf writeLongLE(long a0) { io.netty.buffer.ByteBuf r = source.writeLongLE(a0); return r == source ? this : r; }
    public io.netty.buffer.ByteBuf writeMedium(int a0) { io.netty.buffer.ByteBuf r = source.writeMedium(a0); return r == source ? this : r; }
    public io.netty.buffer.ByteBuf writeMediumLE(int a0) { io.netty.buffer.ByteBuf r = source.writeMediumLE(a0); return r == source ? this : r; }
    public io.netty.buffer.ByteBuf writeShort(int a0) { io.netty.buffer.ByteBuf r = source.writeShort(a0); return r == source ? this : r; }
    public io.netty.buffer.ByteBuf writeShortLE(int a0) { io.netty.buffer.ByteBuf r = source.writeShortLE(a0); return r == source ? this : r; }
    public io.netty.buffer.ByteBuf writeZero(int a0) { io.netty.buffer.ByteBuf r = source.writeZero(a0); return r == source ? this : r; }
    public int writerIndex() { return source.writerIndex(); }
    public io.netty.buffer.ByteBuf writerIndex(int a0) { io.netty.buffer.ByteBuf r = source.writerIndex(a0); return r == source ? this : r; }
}
