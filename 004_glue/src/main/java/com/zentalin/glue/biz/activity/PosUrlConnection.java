/*
 * Fetches a web page with an HTTP GET built from context values and stores the trimmed response
 * body back in the context. runActivity reads url-param-count and each url-paramN property, looks
 * up each named value in the PosContext, and collects them into a Hashtable. The address comes
 * from the first element of the String[] stored under the url-address key. A local helper class
 * adds a default protocol, encodes the parameters into a query string, opens the connection and
 * reads the body, and the result is put under resultkey.
 */
package com.zentalin.glue.biz.activity;

import com.zentalin.glue.PosException;
import com.zentalin.glue.context.PosContext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * 웹에 웹 페이지 Data를 가져오고 다음과 같은 방식으로 사용한다. <br>
 * &lt;activity ns=&quot;com.zentalin.glue.biz.activity&quot;&gt;PosUrlConnection&lt;/activity&gt;
 * &lt;prop key=&quot;url-address&quot;&gt;CEO_id&lt;/prop&gt; <br>
 * &lt;prop key=&quot;url-param-count&quot;&gt;가변적인 파라미터 수&lt;/prop&gt;
 * &lt;prop key=&quot;url-paramN&quot;&gt;0~n-1까지 url-address 파라미터 필드명&lt;/prop&gt;
 * <br>
 * &lt;prop key=&quot;resultkey&quot;&gt;result+Value&lt;/prop&gt; ---------&gt; URL 주소에서 나온 데이터 반환값에 대한 변수명<br>
 */
public class PosUrlConnection extends PosActivity
{
  public String runActivity(PosContext pc)
  {
    Object obj = null;
    Hashtable argHash = new Hashtable();
    String[] url_param = null;
    // A missing or non-numeric url-param-count makes Integer.parseInt throw NumberFormatException;
    // zero means no query parameters are sent.
    int param_count = Integer.parseInt(getProperty("url-param-count"));
    
    url_param = new String[param_count];
    
    for(int i = 0; i < param_count; i++)
    {
      url_param[i] = getProperty("url-param"+i);

      // Each url-paramN property is both the context key and the query parameter name; since
      // Hashtable rejects null values, every named key must be present in the context.
      obj = pc.get(url_param[i]);

      // Parameter의 값에 [를 이용해서 다중 Parameter를 전송하는 경우 예) ret[] or id[] 등
      if(obj instanceof String[])
      {
        argHash.put(url_param[i], obj);
      }
      else
        argHash.put(url_param[i], obj);
    }

    // URL Address 얻오네는 부분
    String urlAddressName = getProperty("url-address");
    // The url-address property names a context key whose value must be a String[]; only its first
    // element is used as the address.
    String[] urlAddressArr = (String[])pc.get(urlAddressName);
    String urlAddress = urlAddressArr[0];
    logger.logInfo("URL Address : " + urlAddress);

    // Parameter Info.
    if(logger.isDebugEnabled()) logger.logDebug("Parameter : "+argHash.entrySet());

    // URL 주소와 Parameter로 GET 요청을 보내고 응답 본문을 문자열로 돌려준다.
    class PosUrlConnectionManger
    {
      private String urlAddress;
      private String argument;

      public String getUrlAddress()
      {
        return urlAddress;
      }

      // 프로토콜이 없으면 http://를 붙인다.
      public void setUrlAddress(String urlAddress)
      {
        if(urlAddress.indexOf("://") > -1)
          this.urlAddress = urlAddress;
        else
          this.urlAddress = "http://" + urlAddress;
      }

      public String getArgument()
      {
        return argument;
      }

      public void setArgument(String argument)
      {
        this.argument = argument;
      }

      // key=value&key=value 형태의 Query String을 만든다.
      public void setArgument(Map map)
      {
        // Example: {id=[a, b], name=x y} yields id=a&id=b&name=x+y in hash order; the trailing &
        // is cut off, and an empty map leaves argument null so execute adds no query.
        String args = "";
        Set keys = new HashSet();
        keys.addAll(map.keySet());
        for(Iterator it = keys.iterator(); it.hasNext();)
        {
          String key = (String)it.next();
          Object value = map.get(key);
          // Values other than String or String[] fail here with ClassCastException.
          String[] values = value instanceof String[] ? (String[])value : new String[] {(String)value};
          for(int j = 0; j < values.length; j++)
            args = args + key + "=" + encodeValue(values[j]) + "&";
        }
        if(args.length() > 0)
          argument = args.substring(0, args.length() - 1);
      }

      private String encodeValue(String value)
      {
        try
        {
          // A null element is sent as the text null.
          return URLEncoder.encode(String.valueOf(value), "UTF-8");
        }
        catch(UnsupportedEncodingException e)
        {
          throw new IllegalStateException(e);
        }
      }

      public String execute()
      {
        try
        {
          String query = getArgument() != null ? (getUrlAddress().indexOf('?') > -1 ? "&" : "?") + getArgument() : "";
          URLConnection connection = new URL(getUrlAddress() + query).openConnection();
          connection.setUseCaches(false);
          connection.connect();
          InputStream inputStream = connection.getInputStream();
          String response = "";
          try
          {
            byte[] buffer = new byte[1024];
            int read;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            while((read = inputStream.read(buffer, 0, buffer.length)) != -1)
            {
              bytes.write(buffer, 0, read);
            }
            // The body is decoded with the platform default charset and trimmed of surrounding
            // whitespace.
            response = new String(bytes.toByteArray()).trim();
          }
          finally
          {
            inputStream.close();
          }
          return response;
        }
        catch(Exception e)
        {
          // Any failure, including a malformed URL or an HTTP error status raised by
          // getInputStream, is wrapped in PosException naming the address.
          throw new PosException("Fail to get the page [" + getUrlAddress() + "]: " + e.getMessage(), e);
        }
      }
    }

    PosUrlConnectionManger conn = new PosUrlConnectionManger();
    conn.setUrlAddress(urlAddress); 
    conn.setArgument(argHash);
    String returnValue = conn.execute();
    pc.put(getProperty("resultkey"), returnValue);

    return "success";
  }
}
