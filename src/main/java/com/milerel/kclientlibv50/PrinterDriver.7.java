package com.milerel.kclientlibv50;
import android.bluetooth.BluetoothSocket;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.pdf.PdfDocument;
import android.graphics.pdf.PdfRenderer;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;

import com.StarMicronics.jasura.JAPrinter;

import java.io.File;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;
import java.util.Hashtable;

/**
 * Turns a template or PDF into output for the configured printer type and sends it. Job state is
 * kept in fields that each call rewrites, so an instance serves one job at a time.
 */
public class PrinterDriver
{
    
    PdfDocument.Page          page ;
    CMyFormDlg                dialog               = null ;
    DeviceHandle              printer              = null ;
    PdfDocument               pdfDocument          = null ;
    String                    output               = "" ;
    boolean                   rendering ;
    String                    basePath ;
    String                    baseDir ;
    
    String[]                  defaultRegisters ;
    
    String                    exrValue ;
    String                    tipValue ;
    String                    serialValue ;
    String                    numValue ;
    
    int                       lineCount ;
    int[][]                   grid ;
    
    String                    decimalSeparator ;
    String                    thousandsSeparator ;
    String                    accumulatedText ;
    String                    baseFileName ;
    
    int                       columnCount ;
    int                       pageNumber ;
    double                    pageWidth ;
    double                    pageHeight ;
    boolean                   autoWidth ;
    boolean                   columnation ;
    int                       columnNumber ;
    /**
     * copies2 counts the copies still to print, and each print pass takes one off.
     */
    int                       copies2 ;
    
    String                    carriageReturn ;
    String                    lineBuffer ;
    String                    fontName ;
    
    double                    fontSize ;
    double                    lineHeight ;
    double                    dotsPerUnit ;
    double                    currentY ;
    double                    currentY2 ;
    double                    baseY ;
    double                    indentWidth ;
    double                    angle ;
    double                    extraHeight ;
    
    boolean                   underline ;
    boolean                   bold ;
    boolean                   dryRun ;
    int                       pageCounter ;
    boolean                   clipped ;
    double                    breakPoint ;
    
    boolean[]                 boldRuns ;
    boolean[]                 enabled ;
    Page[]                    bands ;
    
    int                       pageNo ;
    /**
     * ensureBufferCapacity keeps bufferCapacity2 equal to the length of byteBuffer. byteCount is
     * the number of bytes in use.
     */
    int                       bufferCapacity2 ;
    int                       byteCount ;
    byte[]                    byteBuffer ;
    PdfRenderer               pdfRenderer ;
    Hashtable<String, Bitmap> bitmapCache ;
    /**
     * maxRetries counts the connection attempts allowed after the first.
     */
    int                       maxRetries ;
    
    Socket                    socket ;
    BluetoothSocket           bluetoothSocket ;
    OutputStream              outputStream ;
    BluetoothSocket           bluetoothSocket2 ;
    OutputStream              outputStream2 ;
    
    boolean sendPrintJob( int packetSize , int delay )
    {
        
        PowerManager            powerManager ;
        PowerManager.WakeLock   wakeLock      = null ;
        int                     length ;
        Instruction             instruction ;
        int                     i ;
        
        // The wake lock is optional: if acquiring it throws, the job still runs without it. Every
        // return path below releases it when it is held.
        try
        {
            if ( dialog != null )
            {
                powerManager = (PowerManager) dialog.getSystemService( "power" ) ;
                if ( powerManager != null )
                {
                    // SCREEN_DIM_WAKE_LOCK keeps the CPU running with the screen dimmed during a
                    // long transfer. ON_AFTER_RELEASE restarts the screen timeout on release.
                    wakeLock = powerManager.newWakeLock( PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE , "Print" ) ;
                    wakeLock.acquire() ;
                }
            }
        }
        catch ( Exception e )
        {
        }
        
        // Each pass makes one attempt, and failure is reported only once i reaches maxRetries, so
        // there are maxRetries + 1 attempts in all. With maxRetries 2 that is three attempts and
        // two 3-second waits.
        for ( i = 0 ; ; ++i )
        {
            // Connection types 4 and 5 use openConnection2, writeBytes and closeConnections2.
            // Every other type uses the first set. The same split repeats for sending and closing
            // below.
            if ( ( CDadosCarregados.connectionType == 0x4 ) || ( CDadosCarregados.connectionType == 0x5 ) )
            {
                instruction = new Instruction( "" ) ;
                if ( openConnection2( instruction ) )
                {
                    break ;
                }
                if ( i >= maxRetries )
                {
                    if ( wakeLock != null )
                    {
                        wakeLock.release() ;
                    }
                    logError( 195 , CDadosCarregados.getText( 15 ) + "\r\n" + instruction.value ) ;
                    return false ;
                }
            }
            else
            {
                instruction = new Instruction( "" ) ;
                if ( openConnection( instruction ) )
                {
                    break ;
                }
                if ( i >= maxRetries )
                {
                    if ( wakeLock != null )
                    {
                        wakeLock.release() ;
                    }
                    logError( 601 , CDadosCarregados.getText( 15 ) + "\r\n" + instruction ) ;
                    return false ;
                }
            }
            CUtil.sleep( 3000 ) ;
        }
        
        // getMaxTransmitPacketSize exists from API 23. The socket's size can only raise
        // packetSize, never lower the caller's value.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
        {
            if ( bluetoothSocket != null )
            {
                i = bluetoothSocket.getMaxTransmitPacketSize() ;
                if ( i > packetSize )
                {
                    packetSize = i ;
                }
            }
            
            if ( bluetoothSocket2 != null )
            {
                i = bluetoothSocket2.getMaxTransmitPacketSize() ;
                if ( i > packetSize )
                {
                    packetSize = i ;
                }
            }
        }
        
        // This zero sits one past the data and is never sent, because the loop below stops before
        // byteCount. It needs byteBuffer to be longer than byteCount.
        byteBuffer[ byteCount ] = 0 ;
        
        for ( i = 0 ; i < byteCount ; i += packetSize )
        {
            length = Math.min( packetSize , byteCount - i ) ;
            
            if ( ( CDadosCarregados.connectionType == 0x4 ) || ( CDadosCarregados.connectionType == 0x5 ) )
            {
                if ( ! writeBytes( byteBuffer , i , length ) )
                {
                    if ( wakeLock != null )
                    {
                        wakeLock.release() ;
                    }
                    logError( 198 , CDadosCarregados.getText( 21 ) ) ;
                    closeConnections2() ;
                    return false ;
                }
            }
            else
            {
                instruction = new Instruction( "" ) ;
                if ( ! sendBytes( byteBuffer , i , length , instruction ) )
                {
                    if ( wakeLock != null )
                    {
                        wakeLock.release() ;
                    }
                    logError( 602 , CDadosCarregados.getText( 21 ) + "\r\n" + instruction.value ) ;
                    closeConnections() ;
                    return false ;
                }
            }
            // A pause follows every packet. It is at least 10 ms, even when delay is zero or
            // negative.
            if ( delay > 0 )
            {
                CUtil.sleep( delay ) ;
            }
            else
            {
                CUtil.sleep( 10 ) ;
            }
        }
        
        // Waiting before closing gives the printer time to take the data. A wait time of zero or
        // less falls back to 5 seconds.
        if ( ( CDadosCarregados.connectionType == 0x4 ) || ( CDadosCarregados.connectionType == 0x5 ) )
        {
            if ( CDadosCarregados.printerWaitTime > 0 )
            {
                CUtil.sleep( CDadosCarregados.printerWaitTime ) ;
            }
            else
            {
                CUtil.sleep( 5000 ) ;
            }
            closeConnections2() ;
        }
        else
        {
            if ( CDadosCarregados.printerWaitTime > 0 )
            {
                CUtil.sleep( CDadosCarregados.printerWaitTime ) ;
            }
            else
            {
                CUtil.sleep( 5000 ) ;
            }
            closeConnections() ;
        }
        if ( wakeLock != null )
        {
            wakeLock.release() ;
        }
        return true ;
    }
    
    boolean printPdf( String pdfFileName , String exrValue , String tipValue , String serialNumber , String numValue , Instruction fileName , boolean delayFlag , boolean keepJobFile , String documentName , String pdfFileName2 )
    {
        
        File                    file ;
        ParcelFileDescriptor    parcelFileDescriptor ;
        PdfRenderer             renderer ;
        int                     separatorIndex ;
        
        output = "" ;
        
        if ( isPdfFile( pdfFileName ) )
        {
            if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP )
            {
                logError( 1009 , "PDF rendering requires Android 21 or higher!" ) ;
                return false ;
            }
            
            try
            {
                file = new File( pdfFileName ) ;
                
                parcelFileDescriptor = ParcelFileDescriptor.open( file , ParcelFileDescriptor.MODE_READ_ONLY ) ;
                
                renderer = new PdfRenderer( parcelFileDescriptor ) ;
                
                // An empty PDF counts as success, and nothing is printed.
                if ( renderer.getPageCount() == 0 )
                {
                    renderer.close() ;
                    return true ;
                }
                
                // pdfRenderer is set only for a PDF that has pages. When it is non-null, the
                // template parse below is skipped.
                pdfRenderer = renderer ;
                
            }
            catch ( Exception e )
            {
                logError( 1010 , CUtil.getExceptionText( e ) ) ;
                return false ;
            }
        }
        
        if ( ( pdfRenderer == null ) && ( ! dryRun ) )
        {
            rendering = false ;
            clipped = false ;
            pageCounter = 1 ;
            
            if ( ! parseTemplate( pdfFileName ) )
            {
                return false ;
            }
            
            // A clipped template first gets a dry run of the whole job to count pages, with
            // pageCounter at 99 during that pass. dryRun makes the nested call skip this block.
            if ( clipped )
            {
                dryRun = true ;
                pageCounter = 99 ;
                
                if ( ! printPdf( pdfFileName , exrValue , tipValue , serialNumber , numValue , fileName , delayFlag , keepJobFile , documentName , pdfFileName2 ) )
                {
                    return false ;
                }
                dryRun = false ;
                // The real pass starts from the pageNumber reached by the dry run, and
                // resetFieldRecords runs before it.
                pageCounter = pageNumber ;
                
                resetFieldRecords() ;
            }
        }
        
        this.exrValue = exrValue ;
        this.tipValue = tipValue ;
        this.serialValue = serialNumber ;
        this.numValue = numValue ;
        
        extraHeight = 0 ;
        breakPoint = -3 ;
        
        // baseDir is empty when the name has no '/'. Otherwise it comes from the text up to the
        // last '/'.
        separatorIndex = pdfFileName.lastIndexOf( '/' ) ;
        
        if ( separatorIndex < 0 )
        {
            baseDir = "" ;
        }
        else
        {
            baseDir = CUtil.left( pdfFileName , separatorIndex ) ;
        }
        
        // A DeviceHandle in printer takes priority over every printerType. delayFlag or type -7
        // exports instead of printing.
        if ( printer != null )
        {
            return renderPage( pdfFileName , false , false , false , 0 , true , documentName ) ;
        }
        else if ( ( delayFlag ) || ( CDadosCarregados.printerType == -7 ) )
        {
            return exportPdf( pdfFileName , fileName , delayFlag , keepJobFile ) ;
        }
        else
        {
            switch ( CDadosCarregados.printerType )
            {
                
                case -1:
                case -21:
                    return runJob( 0 , pdfFileName , pdfFileName2 ) ;
                
                case -3:
                case -4:
                case -5:
                    return generateLabel( pdfFileName , pdfFileName2 ) ;
                
                case -11:
                case -12:
                case -13:
                case -14:
                    columnCount = 1 ;
                    Instruction instruction1 = new Instruction( "" ) ;
                    Instruction instruction2 = new Instruction( "" ) ;
                    CUtil.getDateTime( instruction1 , instruction2 ) ;
                    
                    // A name supplied by the caller wins; otherwise each image type has its own
                    // default. Placeholders are replaced either way, and both [<TIP>] and [<TPD>]
                    // receive tipValue.
                    if ( fileName != null )
                    {
                        baseFileName = fileName.value ;
                    }
                    else if ( CDadosCarregados.printerType == -11 )
                    {
                        baseFileName = "UNDEFINED.BMP" ;
                    }
                    else if ( CDadosCarregados.printerType == -12 )
                    {
                        baseFileName = "UNDEFINED.JPG" ;
                    }
                    else if ( CDadosCarregados.printerType == -13 )
                    {
                        baseFileName = "UNDEFINED.GIF" ;
                    }
                    else if ( CDadosCarregados.printerType == -14 )
                    {
                        baseFileName = "UNDEFINED.PCX" ;
                    }
                    
                    baseFileName = baseFileName.replace( "[<DATE>]" , instruction1.value ) ;
                    baseFileName = baseFileName.replace( "[<TIME>]" , instruction2.value ) ;
                    baseFileName = baseFileName.replace( "[<EXR>]" , this.exrValue ) ;
                    baseFileName = baseFileName.replace( "[<TIP>]" , this.tipValue ) ;
                    baseFileName = baseFileName.replace( "[<TPD>]" , this.tipValue ) ;
                    baseFileName = baseFileName.replace( "[<SER>]" , this.serialValue ) ;
                    baseFileName = baseFileName.replace( "[<NUM>]" , this.numValue ) ;
                    baseFileName = baseFileName.replace( "[<PRINTER_TYPE>]" , CUtil.printerTypeName( CDadosCarregados.printerType ) ) ;
                    baseFileName = CUtil.fixPath( baseFileName ) ;
                    
                    // The resolved name is written back so the caller learns which file was
                    // produced.
                    if ( fileName != null )
                    {
                        fileName.value = baseFileName ;
                    }
                    
                    return renderPage( pdfFileName , false , false , false , 0 , false , "" ) ;
                
                case -15:
                case -16:
                case -17:
                    return parseCommand( pdfFileName ) ;
                
                case -18:
                    return printDocument( pdfFileName , documentName ) ;

                case -20:
                    return printZebraImage( pdfFileName ) ;
                
                case -23:
                    return printPclImage( pdfFileName ) ;
                
                case -24:
                    return printEscLineSpaced( pdfFileName ) ;

                case -25:
                case -29:
                    return printEscImage( pdfFileName ) ;
                
                case -26:
                    return printAsuraBitmaps( pdfFileName ) ;
                
                case -27:
                    return printEscPosImage( pdfFileName ) ;
                
                case -30:
                    return processJobFile( pdfFileName , pdfFileName2 ) ;
                
                case -31:
                    return printEscBitmaps( pdfFileName ) ;

                // Types without a case print nothing and still report success.
                default:
                    return true ;
            }
        }
    }
    
    /**
     * The byte count is taken from text.length(), so this relies on CUtil.toBytes giving one byte
     * per character.
     */
    boolean writeString( String text )
    {
        return writeBytes( CUtil.toBytes( text ) , 0 , text.length() ) ;
    }
    
    /**
     * Renders the job to numbered bitmaps under KPrinter_Temp and sends each one as its own print
     * job. Each call prints one copy and recurses while copies2 stays above zero, rendering again
     * each time. A copies2 of 0 or 1 gives one copy.
     */
    boolean printEscBitmaps( String pdfFileName )
    {
        
        columnCount = 1 ;
        
        new File( CUtil.getFolder( basePath , false ) + "KPrinter_Temp" ).mkdirs() ;
        baseFileName = CUtil.fixPath( CUtil.getFolder( basePath , false ) + "KPrinter_Temp\\KPrinter_ESC.BMP" ) ;
        if ( ! renderPage( pdfFileName , false , true , true , 8 , false , "" ) )
        {
            return false ;
        }
        
        // A dry run only renders, so pages can be counted without sending anything.
        if ( dryRun )
        {
            return true ;
        }
        
        // columnCount starts at 1, so no page is sent unless renderPage raised it. Files 001 up to
        // columnCount - 1 are sent.
        for ( int i = 1 ; i < columnCount ; ++i )
        {
            // byteCount restarts for each page, so every page goes out as a separate job.
            byteCount = 0 ;
            
            if ( ! sendBmpToPrinter( CUtil.fixPath( CUtil.getFolder( basePath , false ) + "KPrinter_Temp\\KPrinter_ESC_" + CUtil.zeroPad( i , 3 ) + ".BMP" ) ) )
            {
                return false ;
            }
            
            if ( ! sendPrintJob( 512 , CDadosCarregados.printerWaitTime ) )
            {
                return false ;
            }
        }
        
        --copies2 ;
        
        if ( copies2 > 0 )
        {
            return printEscBitmaps( pdfFileName ) ;
        }
        
        return true ;
    }
    
    boolean writeBytes( byte[] data , int offset , int length )
    {
        try
        {
            outputStream.write( data , offset , length ) ;
            return true ;
        }
        catch ( Exception e )
        {
            return false ;
        }
    }
    
    boolean printAsuraBitmaps( String pdfFileName )
    {
        
        JAPrinter               printer ;
        String                  bitmapFileName ;
        Bitmap                  bitmap ;
        int                     i ;
        
        columnCount = 1 ;
        
        new File( CUtil.getFolder( basePath , false ) + "KPrinter_Temp" ).mkdirs() ;
        baseFileName = CUtil.fixPath( CUtil.getFolder( basePath , false ) + "KPrinter_Temp\\KPrinter_ASURA.BMP" ) ;
        if ( ! renderPage( pdfFileName , false , true , false , 8 , false , "" ) )
        {
            return false ;
        }
        
        try
        {
            printer = new JAPrinter() ;
            printer.c() ;
            printer.j( 16 ) ;
        }
        catch ( Exception e )
        {
            logError( 863 , "Error connecting to printer!\r\n" + e.getMessage() ) ;
            return false ;
        }
        catch ( Error e )
        {
            logError( 866 , "Error connecting to printer!\r\n" + e.getMessage() ) ;
            return false ;
        }
        
        for ( i = 1 ; i < columnCount ; ++i )
        {
            bitmapFileName = CUtil.fixPath( CUtil.getFolder( basePath , false ) + "KPrinter_Temp\\KPrinter_ASURA_" + CUtil.zeroPad( i , 3 ) + ".BMP" ) ;
            
            // Every failure inside this loop calls i() with its own errors ignored, so the logged
            // message stays the first one.
            try
            {
                if ( printer.k().b )
                {
                    logError( 867 , "Error printing!\r\nNo paper detected!" ) ;
                    try
                    {
                        printer.i() ;
                    }
                    catch ( Exception e1 )
                    {
                    }
                    return false ;
                }
                if ( printer.k().a )
                {
                    logError( 868 , "Error printing!\r\nPrinter is offline!" ) ;
                    try
                    {
                        printer.i() ;
                    }
                    catch ( Exception e1 )
                    {
                    }
                    return false ;
                }
                
                // decodeFile gives null for an unreadable file. The getHeight call then throws and
                // lands in the catch below as error 864.
                bitmap = BitmapFactory.decodeFile( bitmapFileName ) ;
                
                if ( bitmap.getHeight() <= 3000 )
                {
                    printer.h( bitmap ) ;
                }
                else
                {
                    // Send tall images in strips of at most 3000 rows
                    for ( int y = 0 ; y < bitmap.getHeight() ; )
                    {
                        // A 7000-row bitmap goes out as 3000, 3000 and 1000 rows.
                        int height = Math.min( 3000 , bitmap.getHeight() - y ) ;
                        
                        printer.h( Bitmap.createBitmap( bitmap , 0 , y , bitmap.getWidth() , height ) ) ;
                        y += height ;
                    }
                }
                
                printer.d( true ) ;
                
                CUtil.sleep( 250 ) ;
                
                if ( printer.k().b )
                {
                    logError( 869 , "Error printing!\r\nNo paper detected!" ) ;
                    try
                    {
                        printer.i() ;
                    }
                    catch ( Exception e1 )
                    {
                    }
                    return false ;
                }
            }
            catch ( Exception e )
            {
                logError( 864 , "Error sending data to printer!\r\n" + e.getMessage() ) ;
                try
                {
                    printer.i() ;
                }
                catch ( Exception e1 )
                {
                }
                return false ;
            }
        }
        
        try
        {
            printer.i() ;
        }
        catch ( Exception e )
        {
            logError( 865 , "Error disconnecting from printer!\r\n" + e.getMessage() ) ;
            return false ;
        }
        
        --copies2 ;
        
        if ( copies2 > 0 )
        {
            return printAsuraBitmaps( pdfFileName ) ;
        }
        
        return true ;
    }
    
    /**
     * Picks a height in dots for the ^CF command from fontName and the requested fontSize. It then
     * stores the size actually used back into fontSize and sets lineHeight. Unknown names use base
     * height 5 and scale 1.8. C and D keep scale 1.8, and F and H keep base height 13.
     */
    void computeFontSize()
    {
        
        double dotsPerInch = dotsPerUnit * fontSize ;
        double height = 13 ;
        double scale = 1.8 ;
        
        if ( fontName.equalsIgnoreCase( "A" ) )
        {
            height = 5 ;
            scale = 1.8 ;
        }
        else if ( fontName.equalsIgnoreCase( "B" ) )
        {
            height = 17 ;
            scale = 0.647 ;
        }
        else if ( fontName.equalsIgnoreCase( "C" ) )
        {
            height = 10 ;
        }
        else if ( fontName.equalsIgnoreCase( "D" ) )
        {
            height = 10 ;
        }
        else if ( fontName.equalsIgnoreCase( "E" ) )
        {
            height = 15 ;
            scale = 1.86667 ;
        }
        else if ( fontName.equalsIgnoreCase( "F" ) )
        {
            scale = 2 ;
        }
        else if ( fontName.equalsIgnoreCase( "G" ) )
        {
            height = 40 ;
            scale = 1.5 ;
        }
        else if ( fontName.equalsIgnoreCase( "H" ) )
        {
            scale = 1.615 ;
        }
        else
        {
            height = 5 ;
        }
        
        // Round the requested size down to a multiple of the font's base height
        double newHeight = Math.floor( dotsPerInch / height ) * height ;
        
        // A request smaller than one base height rounds to 0, so the base height itself is used.
        if ( newHeight != 0 )
        {
            height = newHeight ;
        }
        
        // With dotsPerUnit 8, fontSize 3 and font A, 24 dots round down to 20. lineHeight is then
        // 1.8 * 20 / 8 * 1.1 = 4.95, and fontSize becomes 2.5.
        lineHeight = ( scale * height / dotsPerUnit ) * 1.1 ;
        
        fontSize = height / dotsPerUnit ;
        
        writeString2( "^CF" + fontName + ",," + CUtil.DoubleToString( height , 12 , 0 ) ) ;
    }
    
    /**
     * Same flow as printEscBitmaps, with each page sent as a fixed header, the bitmap from
     * printBmp and a fixed trailer.
     */
    boolean printEscPosImage( String pdfFileName )
    {
        
        String escape ;
        String bitmapFileName ;
        
        columnCount = 1 ;
        
        new File( CUtil.getFolder( basePath , false ) + "KPrinter_Temp" ).mkdirs() ;
        baseFileName = CUtil.fixPath( CUtil.getFolder( basePath , false ) + "KPrinter_Temp\\KPrinter_ESC.BMP" ) ;
        if ( ! renderPage( pdfFileName , false , true , true , 8 , false , "" ) )
        {
            return false ;
        }
        
        if ( dryRun )
        {
            return true ;
        }
        
        escape = String.valueOf( (char) 27 ) ;
        
        for ( int i = 1 ; i < columnCount ; ++i )
        {
            byteCount = 0 ;
            
            bitmapFileName = CUtil.fixPath( CUtil.getFolder( basePath , false ) + "KPrinter_Temp\\KPrinter_ESC_" + CUtil.zeroPad( i , 3 ) + ".BMP" ) ;
            
            // 500 bytes cover the fixed header: 350 zero bytes, then 2 + 4 + 16 command bytes,
            // then 117 more zero bytes, 489 in all. The bitmap bytes follow.
            ensureBufferCapacity( 500 ) ;
            
            Arrays.fill( byteBuffer , 0 , 350 , (byte) 0 ) ;        //  WRITE PREFIX DATA
            byteCount += 350 ;
            
            writeString2( escape + "@" ) ;
            writeString2( escape + "ia" + String.valueOf( (char) 1 ) ) ;
            writeString2( escape + "iUw"
                                  + String.valueOf( (char) 1 )
                                  + "?"
                                  + String.valueOf( (char) 3 )
                                  + "h"
                                  + String.valueOf( (char) 0 )
                                  + String.valueOf( (char) 0 )
                                  + "f"
                                  + String.valueOf( (char) 22 )
                                  + String.valueOf( (char) 0 )
                                  + "?"
                                  + String.valueOf( (char) 3 ) ) ;
            
            Arrays.fill( byteBuffer , byteCount , byteCount + 117 , (byte) 0 ) ;
            byteCount += 117 ;
            
            if ( ! printBmp( bitmapFileName ) )
            {
                return false ;
            }
            
            writeString2( String.valueOf( (char) 26 ) ) ;
            
            writeString2( escape + "@" ) ;
            
            if ( ! sendPrintJob( 512 , CDadosCarregados.printerWaitTime ) )
            {
                return false ;
            }
        }
        
        --copies2 ;
        
        if ( copies2 > 0 )
        {
            return printEscPosImage( pdfFileName ) ;
        }
        
        return true ;
    }
    
    /**
     * Builds the style byte from fontName's first character, bold (0x8), underline (0x80) and
     * fontSize. A first character of 1, b or B gives 1; 2 and 3 give themselves; anything else,
     * including an empty name, gives 0.
     */
    void applyEscStyle()
    {
        
        byte    fontCode ;
        byte    style ;
        
        if ( ( fontName.startsWith( "1" ) ) || ( fontName.startsWith( "b" ) ) || ( fontName.startsWith( "B" ) ) )
        {
            fontCode = 1 ;
        }
        else if ( fontName.startsWith( "2" ) )
        {
            fontCode = 2 ;
        }
        else if ( fontName.startsWith( "3" ) )
        {
            fontCode = 3 ;
        }
        else
        {
            fontCode = 0 ;
        }
        
        style = fontCode ;
        
        if ( bold )
        {
            style |= 0x8 ;
        }
        
        if ( underline )
        {
            style |= 0x80 ;
        }
        
        // Sizes outside 1 to 8 go back to 1, including those above 8. The clamped, floored value
        // stays in fontSize for later calls.
        if ( fontSize < 1 )
        {
            fontSize = 1 ;
        }
        else if ( fontSize > 8 )
        {
            fontSize = 1 ;
        }
        
        fontSize = Math.floor( fontSize ) ;
        
        // Size 2 is set through the style byte alone. Sizes 3 to 8 send a second command instead.
        if ( fontSize == 2 )
        {
            style |= 0x10 ;
            style |= 0x20 ;
        }
        
        String   prefix = String.valueOf( (char) 27 ) ;
        
        writeString2( prefix + "!" + String.valueOf( (char) style ) ) ;
        
        // The value repeats size - 1 in both nibbles: size 3 gives 0x22 and size 8 gives 0x77.
        if ( fontSize > 2 )
        {
            
            if ( fontSize == 3 )
            {
                style = 0x22 ;
            }
            else if ( fontSize == 4 )
            {
                style = 0x33 ;
            }
            else if ( fontSize == 5 )
            {
                style = 0x44 ;
            }
            else if ( fontSize == 6 )
            {
                style = 0x55 ;
            }
            else if ( fontSize == 7 )
            {
                style = 0x66 ;
            }
            else if ( fontSize == 8 )
            {
                style = 0x77 ;
            }
            
            writeString2( (char) 29 + "!" + String.valueOf( (char) style ) ) ;
            
        }
    }
    
    /**
     * Same flow as printEscBitmaps, with each page framed by ESC @ and added by printBmpFile.
     */
    boolean printEscImage( String pdfFileName )
    {
        
        String escape ;
        String bitmapFileName ;
        
        columnCount = 1 ;
        
        new File( CUtil.getFolder( basePath , false ) + "KPrinter_Temp" ).mkdirs() ;
        baseFileName = CUtil.fixPath( CUtil.getFolder( basePath , false ) + "KPrinter_Temp\\KPrinter_ESC.BMP" ) ;
        if ( ! renderPage( pdfFileName , false , true , true , 8 , false , "" ) )
        {
            return false ;
        }
        
        if ( dryRun )
        {
            return true ;
        }
        
        escape = String.valueOf( (char) 27 ) ;
        
        for ( int i = 1 ; i < columnCount ; ++i )
        {
            byteCount = 0 ;
            
            bitmapFileName = CUtil.fixPath( CUtil.getFolder( basePath , false ) + "KPrinter_Temp\\KPrinter_ESC_" + CUtil.zeroPad( i , 3 ) + ".BMP" ) ;
            
            writeString2( escape + "@" ) ;
            
            if ( ! printBmpFile( bitmapFileName ) )
            {
                return false ;
            }
            
            writeString2( escape + "@" ) ;
            
            if ( ! sendPrintJob( 512 , CDadosCarregados.printerWaitTime ) )
            {
                return false ;
            }
        }
        
        --copies2 ;
        
        if ( copies2 > 0 )
        {
            return printEscImage( pdfFileName ) ;
        }
        
        return true ;
    }
    
    /**
     * Groups the integer part in threes from the right and keeps the part from the first
     * decimalSeparator as it is. With "," and ".", "1234567.89" gives "1,234,567.89". An empty
     * thousandsSeparator returns text unchanged. An empty decimalSeparator matches at index 0, so
     * nothing is grouped.
     */
    String addThousandsSeparators( String text )
    {
        
        String   prefix ;
        String   suffix ;
        int      index ;
        String   result ;
        
        if ( thousandsSeparator.equals( "" ) )
        {
            return text ;
        }
        
        index = text.indexOf( decimalSeparator ) ;
        if ( index < 0 )
        {
            prefix = text ;
            suffix = "" ;
        }
        else
        {
            prefix = CUtil.left( text , index ) ;
            suffix = CUtil.substringFrom( text , index ) ;
        }
        
        result = "" ;
        
        while ( ! prefix.equals( "" ) )
        {
            if ( prefix.length() > 3 )
            {
                result = thousandsSeparator + CUtil.right( prefix , 3 ) + result ;
                
                prefix = CUtil.left( prefix , prefix.length() - 3 ) ;
            }
            else
            {
                result = prefix + result ;
                
                prefix = "" ;
            }
        }
        
        // Drop a separator that ended up right after the minus sign
        if ( CUtil.left( result , thousandsSeparator.length() + 1 ).equals( "-" + thousandsSeparator ) )
        {
            // A leading minus is counted as a digit, so "-123456" first becomes "-,123,456" and
            // then "-123,456" here.
            result = result.replace( "-" + thousandsSeparator , "-" ) ;
        }
        
        return result + suffix ;
    }
    
    /**
     * Same flow as printEscBitmaps, with each page added by printBmpRows after a fixed leading
     * sequence and followed by ESC @.
     */
    boolean printEscLineSpaced( String pdfFileName )
    {
        
        String escape ;
        String bitmapFileName ;
        
        columnCount = 1 ;
        
        new File( CUtil.getFolder( basePath , false ) + "KPrinter_Temp" ).mkdirs() ;
        baseFileName = CUtil.fixPath( CUtil.getFolder( basePath , false ) + "KPrinter_Temp\\KPrinter_ESC.BMP" ) ;
        if ( ! renderPage( pdfFileName , false , true , true , 8 , false , "" ) )
        {
            return false ;
        }
        
        if ( dryRun )
        {
            return true ;
        }
        
        escape = String.valueOf( (char) 27 ) ;
        
        for ( int i = 1 ; i < columnCount ; ++i )
        {
            byteCount = 0 ;
            
            bitmapFileName = CUtil.fixPath( CUtil.getFolder( basePath , false ) + "KPrinter_Temp\\KPrinter_ESC_" + CUtil.zeroPad( i , 3 ) + ".BMP" ) ;
            
            writeString2( escape + "3" + String.valueOf( (char) 0 ) + (char) 13 + (char) 13 ) ;
            
            if ( ! printBmpRows( bitmapFileName , 0 ) )
            {
                return false ;
            }
            
            writeString2( escape + "@" ) ;
            
            if ( ! sendPrintJob( 512 , CDadosCarregados.printerWaitTime ) )
            {
                return false ;
            }
        }
        
        --copies2 ;
        
        if ( copies2 > 0 )
        {
            return printEscLineSpaced( pdfFileName ) ;
        }
        
        return true ;
    }
    
    void ensureBufferCapacity( int minCapacity )
    {
        
        int           newCapacity ;
        
        // Ten bytes past the request are always kept free, so sendPrintJob can store its zero at
        // byteBuffer[byteCount]. Capacity doubles until the need fits. For example, capacity 1024
        // with byteCount 900 and a request of 500 needs 1410, so capacity becomes 2048.
        // bufferCapacity2 must be positive, because doubling zero never ends.
        if ( byteCount + minCapacity + 10 > bufferCapacity2 )
        {
            newCapacity = bufferCapacity2 ;
            do
            {
                newCapacity = newCapacity * 2 ;
            }
            while ( byteCount + minCapacity + 10 > newCapacity ) ;
            
            byte[] newBuffer = new byte[ newCapacity ] ;
            // Only the first byteCount bytes are carried over. Anything still holding the old
            // array no longer sees new writes.
            System.arraycopy( byteBuffer , 0 , newBuffer , 0 , byteCount ) ;
            
            byteBuffer = newBuffer ;
            bufferCapacity2 = newCapacity ;
            
            System.gc() ;
        }
    }
    
}
